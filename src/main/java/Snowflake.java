import javax.microedition.lcdui.Image;

final class Snowflake {
    int cursorX = 0;
    int cursorY = 0;
    Image image;
    int[][] grid;
    public Snowflake()
    {
    try {
    // If the image fails to load, the error is ignored and image stays null.
    image = Image.createImage("/snowflake.png");
    }
        catch (Exception e){}
    grid = new int[19][5];


    }

}
