package nortabex.lifecap.service.bitrate;

class ReadLoopB implements Runnable {
    final BitrateCalculator recorder;

    ReadLoopB(BitrateCalculator bitrateCalculator) {
        recorder = bitrateCalculator;
    }

    public void run() {
        recorder.readLoop();
    }
}
