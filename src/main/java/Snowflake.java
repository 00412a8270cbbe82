/*
 * Loads the snowflake image, left null if loading fails, and allocates 19 five-int flake records.
 */
import javax.microedition.lcdui.Image;

final class Snowflake {
    int roll = 0;
    int kind = 0;
    Image image;
    int[][] flakes;
    public Snowflake()
    {
    try {
    image = Image.createImage("/snowflake.png");
    }
        catch (Exception e){}
    flakes = new int[19][5];


    }

}
