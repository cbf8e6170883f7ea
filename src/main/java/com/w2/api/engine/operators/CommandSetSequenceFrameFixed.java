package com.w2.api.engine.operators;

/**
 * A frame placed in a sequence: it starts when the frames before it have run.
 */
public class CommandSetSequenceFrameFixed {

    private final CommandSetSequenceFrame frame;
    private final CommandSetSequence sequence;

    public CommandSetSequenceFrameFixed(CommandSetSequenceFrame frame, CommandSetSequence sequence) {
        this.frame = frame;
        this.sequence = sequence;
    }

    public CommandSetSequenceFrame getFrame() {
        return frame;
    }

    /** The sum of the durations of the frames before this one, in seconds. */
    public double getStartSecond() {
        double start = 0;
        // Matches this frame by identity. E.g. durations 1.5, 2 and 0.5 give the third frame start
        // 3.5 and finish 4.0; a frame not in the list gets the total of all durations.
        for (CommandSetSequenceFrameFixed f : sequence.fixedFrames) {
            if (f == this) {
                break;
            }
            start += f.frame.getDurationSeconds();
        }
        return start;
    }

    public double getFinishSecond() {
        return getStartSecond() + frame.getDurationSeconds();
    }
}
