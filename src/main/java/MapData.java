/**
 * Plain holder of map tables; fields are package-visible and filled elsewhere.
 */
public final class MapData {

    short[] shortValues;
    short[][] shortGridA;
    short[][] shortGridB;

    byte[] byteValues;
    byte[][] byteGridA;
    byte[][] byteGridB;
    byte[][] byteGridC;
    byte[][] byteGridD;
}
