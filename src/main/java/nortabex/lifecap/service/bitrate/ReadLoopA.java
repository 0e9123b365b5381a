package nortabex.lifecap.service.bitrate;

 class ReadLoopA implements Runnable {
    final BitrateCalculator recorder;

    ReadLoopA(BitrateCalculator bitrateCalculator) {
        recorder = bitrateCalculator;
    }

    public void run() {
        recorder.readLoop();
    }
}
