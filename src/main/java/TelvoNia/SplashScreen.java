/*
 * Splash canvas that counts down one step per 400 ms frame, swapping the background image when the
 * count reaches 4 and 0. At zero it shows a loading text on a tinted background. On the next
 * update it destroys its loop and hands the last image to CatMID.showImageScreen. A key press
 * shortens the wait.
 */
package TelvoNia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends LoopCanvas
{

    private Image backgroundImage = null;
    /**
     * Starting at 10, the count reaches 0 after ten frames, about 4 s, and the handover happens
     * one frame later.
     */
    private int countdown = 10;

    public void update()
    {

        if (countdown > 0) {
            // If an image load throws, the previous image stays and this frame's repaint is
            // skipped.
            try {
                countdown--;
                if(countdown==0){
                backgroundImage = Image.createImage("/st.png");
                }else if(countdown==4){
                      backgroundImage = Image.createImage("/co.png");
                }
                    repaint();
            } catch (Exception e) {
            }
            return;
        }

        destroy();
        CatMID.showImageScreen(backgroundImage);
    }

    public SplashScreen(CatMID midlet)
    {
        super(midlet);
        try{
        // Overwrites the static screen size shared with SelectionMenu.
        screenWidth = getWidth();
        screenHeight = getHeight();
        backgroundImage = Image.createImage("/mt.png");        
        frameDelay = 400;
        tryStart();
        }catch(Exception e){}
    }

    protected void keyPressed(int keyCode)
    {        
        // Setting 1 makes the next update reach 0, which skips the image swap at 4; a count
        // already at 1 or 0 is left alone.
        if (countdown > 1)
        {
            countdown = 1;
            //will wait a cycle
        }
    }

    protected void paint(Graphics g)
    {
        int width = screenWidth;
        int height = screenHeight;

        if (backgroundImage != null)
        {
            // The tint and the loading text both mark the final frame before the handover.
            if (countdown <= 0)
            {
                g.setColor(179, 168, 202);
            }
            else
            {
                g.setColor(0xffffff);
            }

            g.fillRect(0, 0, width, height);

     
            g.drawImage(backgroundImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);

            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            g.setFont(font);

            int y = font.getHeight() + 5;

            if (countdown <= 0)
            {
                TelvoNiaScreen.drawShadowText("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7b49\u5f85....", 4, height - y, g);
            }
            else
            {
                TelvoNiaScreen.drawShadowText("\u6309\u952e\u7ee7\u7eed(" + countdown + ")", 4, height - y, g);
            }
        }
    }
}
