/*
 * Lets pages query the pager's state and switch to the saved or cache page.
 */
package nortabex.lifecap.ui;

import java.io.File;

public interface PagerHost {
    boolean isPagerEnabled();
    boolean isCurrentPage(int number);
    void showSaved(File toPlay);
    void openCache();
}
