package nortabex.lifecap.ui.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

class QualitySavedState extends Preference.BaseSavedState {

    int rate;

    QualitySavedState(Parcelable superState) {
        super(superState);
    }

    QualitySavedState(Parcel source) {
        super(source);
        rate = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(rate);
    }

    public static final Parcelable.Creator<QualitySavedState> CREATOR = new Parcelable.Creator<QualitySavedState>() {
        @Override
        public QualitySavedState createFromParcel(Parcel source) {
            return new QualitySavedState(source);
        }

        @Override
        public QualitySavedState[] newArray(int size) {
            return new QualitySavedState[size];
        }
    };
}
