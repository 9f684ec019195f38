/**
 * Plain holder of an animation's (.ani) tables; fields are package-visible and filled elsewhere.
 */
public final class MapData {

    short[] moduleTable;
    short[][] framePieces;
    short[][] sequenceSteps;

    byte[] sequenceLengths;
    byte[][] attackBoxesMirrored;
    byte[][] bodyBoxesMirrored;
    byte[][] attackBoxes;
    byte[][] bodyBoxes;
}
