package nortabex.lifecap.ui.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

class HoursLimitSavedState extends Preference.BaseSavedState {

    int hours;

    HoursLimitSavedState(Parcelable superState) {
        super(superState);
    }

    HoursLimitSavedState(Parcel source) {
        super(source);
        hours = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(hours);
    }

    public static final Parcelable.Creator<HoursLimitSavedState> CREATOR = new Parcelable.Creator<HoursLimitSavedState>() {
        @Override
        public HoursLimitSavedState createFromParcel(Parcel source) {
            return new HoursLimitSavedState(source);
        }

        @Override
        public HoursLimitSavedState[] newArray(int size) {
            return new HoursLimitSavedState[size];
        }
    };
}
