package nortabex.lifecap.service.bitrate;

class ReadLoop implements Runnable {
    final BitrateCalculator recorder;

    ReadLoop(BitrateCalculator bitrateCalculator) {
        recorder = bitrateCalculator;
    }

    public void run() {
        recorder.readLoop();
    }
}
