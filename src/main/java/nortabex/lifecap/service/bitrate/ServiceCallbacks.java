package nortabex.lifecap.service.bitrate;

public interface ServiceCallbacks {
    void onFinished();
}
