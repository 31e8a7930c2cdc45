package TelvoNia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectionMenu {
   // selectable list items
   private String[] items = null;
   
   // font used to render items, and size of arrows
   private Font font;
   private int arrowSize;
   private Image tileImage;
   private Image arrowImage;

   // dimensions and position
   private int x;
   private int y;
   private int width;
   private int height;

   static final int ANCHOR_CENTER = 0;
   static final int ANCHOR_BOTTOM_LEFT = 1;
   static final int ANCHOR_BOTTOM_RIGHT = 2;
   static final int ANCHOR_TOP_LEFT = 3;
   static final int ANCHOR_TOP_RIGHT = 4;

   // number of pixels of vertical spacing per item (1 line)
   private int rowHeight;

   // index of currently selected item
   private int selectedIndex = 0;

   // offsets used to animate the arrows flanking the selected item
   private int[] bounceOffsets = {0, -1, -2, -3, -4, -3, -2, -1, 0};
   /**
    * Index into bounceOffsets, cycling 0..8. The left arrow adds the offset and the right arrow
    * subtracts it, so both move outward together by up to 4 pixels.
    */
   private int bounceFrame = 0;

   // indicates whether the menu is open
   private boolean active = false;

   // flag passed in by the caller; navigation always wraps around
   private boolean circular;

   // indicates whether an entire screen repaint is required once the menu is to be drawn
   private boolean redrawPending = true;

   public static final int LAYOUT_CENTER = 0;
   public static final int LAYOUT_BOTTOM_LEFT = 1;
   public static final int LAYOUT_BOTTOM_RIGHT = 2;
   public static final int LAYOUT_TOP_LEFT = 3;
   public static final int LAYOUT_TOP_RIGHT = 4;

   /**
    * The first call after construction or after a confirmSelection() repaints the whole screen,
    * which clears the area where the menu was. Every later call repaints only the menu rectangle.
    */
   void repaintArea(Canvas display) {
      // check if a full repaint is required
      if (this.redrawPending)
      {
         // full repaint required
         display.repaint(0, 0, LoopCanvas.screenWidth, LoopCanvas.screenHeight);
         this.redrawPending = false;
      }
      else
      {
         // repaint only the menu area
         display.repaint(this.x, this.y, this.width, this.height);
      }
   }

   // draws one square frame of a horizontal sprite strip at (x, y)
   static void drawArrow(Graphics g,
                         Image sprite, 
                         int x, int y,
                         int frame)
   {
      int arrow_size = sprite.getHeight();
      g.setClip(x, y, arrow_size, arrow_size);
      g.drawImage(sprite, x - (frame * arrow_size), y, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, LoopCanvas.screenWidth, LoopCanvas.screenHeight);
   }

   boolean needsRedraw()
   {
      return this.redrawPending;
   }

   /**
    * Every entry in items must be non-null. The arrow sprite's height sets the arrow size used in
    * the width and frame maths.
    */
   public SelectionMenu(String[] items,
                        boolean circular,
                        int anchor,
                        Image tile_sprite,
                        Image arrow_sprite,
                        Font font) throws Exception
   {
      this.items = items;
      this.circular = circular;
      this.arrowImage = arrow_sprite;
      this.tileImage = tile_sprite;
      this.font = font;
      
      this.arrowSize = this.arrowImage.getHeight();

      // make sure panel is wide enough to fit any item
      int wrap_width = 0;

      for (int i = 0; i < items.length; i++)
      {
         // An empty label counts as 0 pixels wide.
         int item_width = (items[i].length() > 0 ? font.stringWidth(items[i]) : 0);

         if (wrap_width < item_width)
         {
            wrap_width = item_width;
         }
      }

      // include arrow sprites size + 8 pixel spacing and menu border
      this.width = wrap_width + (((this.arrowSize + 8) * 2) + 2);
      
      // include item borders (5 pixels)
      this.rowHeight = font.getHeight() + 5;

      // ... and border on both sides
      this.height = this.rowHeight * items.length + 4;

      // calculate starting menu (x, y) depending on anchor point given
      switch (anchor)
      {
         // An anchor value outside 0..4 matches no case, so x and y stay 0.
         case ANCHOR_CENTER:
         {
            // Subtraction binds tighter than the shift, so this halves the free space. With a
            // 40-pixel widest item and 8-pixel arrows the width is 40 + 16 * 2 + 2 = 74, and on a
            // 128-pixel screen x = 27.
            this.x = LoopCanvas.screenWidth - this.width >> 1;
            this.y = LoopCanvas.screenHeight - this.height >> 1;
         }

         break;

         case ANCHOR_BOTTOM_LEFT:
         {
            this.x = 0;
            this.y = LoopCanvas.screenHeight - this.height;
         }

         break;

         case ANCHOR_BOTTOM_RIGHT:
         {
            this.x = LoopCanvas.screenWidth - this.width;
            this.y = LoopCanvas.screenHeight - this.height;
         }

         break;

         case ANCHOR_TOP_LEFT:
         {
            this.x = 0;
            this.y = 0;
         }

         break;

         case ANCHOR_TOP_RIGHT:
         {
            this.x = LoopCanvas.screenWidth - this.width;
            this.y = 0;
         }

         break;
      }
   }

   Image getTileImage()
   {
      return this.tileImage;
   }

   boolean isActive()
   {
      return this.active;
   }

   /**
    * Toggles the menu. Closing returns selectedIndex + 1, so the first item gives 1. Opening
    * returns -1. Both set redrawPending so the next repaint covers the whole screen.
    */
   int confirmSelection()
   {
      this.redrawPending = true;

      if (this.active)
      {
         this.active = false;

         // selected index starts at 0 - result should be menu level coded (1 - n)
         return this.selectedIndex + 1;
      }
      else
      {
         // ... activate the menu itself
         this.active = true;
      }

      return -1;
   }

   /**
    * Moving up from the first item wraps to the last, whatever the circular flag says.
    */
   void selectPrevious()
   {
      --this.selectedIndex;

      if (this.selectedIndex < 0)
      {
         this.selectedIndex = this.items.length - 1;
      }
   }

   void selectNext()
   {
      ++this.selectedIndex;

      if (this.selectedIndex >= this.items.length)
      {
         this.selectedIndex = 0;
      }
   }

   void advanceBounce()
   {
      if (!this.active)
      {
         return;
      }

      // Nine frames play and then restart from 0. Frames only advance while the menu is open.
      if ((this.bounceFrame + 1) < this.bounceOffsets.length)
      {
         ++this.bounceFrame;
      }
      else
      {
         this.bounceFrame = 0;
      }
   }

   /**
    * Returns 1..n when an item is chosen, -1 while the menu is open and the key was used, and 0
    * when the menu is closed and the key did nothing.
    */
   int handleKey(int keyCode)
   {
      switch (keyCode)
      {
         // send key confirms the selection
         case -10:
         {
            if (this.isActive())
            {
               return this.confirmSelection();
            }
         }

         break;

         // right soft key closes the menu without a selection
         case -7:
         {
            if (this.isActive())
            {
               // Closes the menu. The index this returns is discarded so the caller sees no
               // selection.
               this.confirmSelection();
               return -1;
            }
         }

         break;

         // left soft key opens the menu or confirms the selection
         case -6:
         {
            // Toggles the menu whether it is open or not, so this key both opens it and confirms
            // an item.
            return this.confirmSelection();
         }

         // down arrow
         case -2:
         {
            if (this.isActive())
            {
               this.selectNext();
               return -1;
            }
         }

         break;

         // up arrow
         case -1:
         {
            if (this.isActive())
            {
               this.selectPrevious();
               return -1;
            }
         }

         break;
         
         default:
         {}

         break;
      }

      // -1 while the menu is open, 0 otherwise
      return (this.isActive() ? -1 : 0);
   }

   /**
    * Arrow sprite frames: 2 is the closed indicator at bottom-left, 0 is bottom-left while open,
    * and 1 is bottom-right while open.
    */
   void drawMenu(Graphics pGraphics,
                 int loopState)
   {
      int arrow_y = LoopCanvas.screenHeight - this.arrowSize;
      int arrow_x = LoopCanvas.screenWidth - this.arrowSize;

      // check if menu should be drawn or not
      if (!this.active)
      {
         // draw the closed-menu indicator frame
         pGraphics.setClip(1, arrow_y, this.arrowSize, this.arrowSize);
         pGraphics.drawImage(this.arrowImage,
                          1 - (2 * this.arrowSize),
                          arrow_y,
                          Graphics.LEFT | Graphics.TOP);

         // reset the clip
         pGraphics.setClip(0, 0, LoopCanvas.screenWidth, LoopCanvas.screenHeight);

         return;
      }

      pGraphics.setClip(1, arrow_y, this.arrowSize, this.arrowSize);
      pGraphics.drawImage(this.arrowImage, 1 - (0 * this.arrowSize), arrow_y, Graphics.LEFT | Graphics.TOP);

      // The bottom-right arrow is hidden while the loop is idle.
      if (loopState != LoopCanvas.STATE_IDLE)
      {
         pGraphics.setClip(arrow_x, arrow_y, this.arrowSize, this.arrowSize);
         pGraphics.drawImage(this.arrowImage, arrow_x - (1 * this.arrowSize), arrow_y, Graphics.LEFT | Graphics.TOP);
      }

      // ... restore
      pGraphics.setClip(0, 0, LoopCanvas.screenWidth, LoopCanvas.screenHeight);

      // framed box, fill with dark grey
      int mx = this.x;
      int my = this.y;

      pGraphics.setColor(0x3f3f3f);
      pGraphics.fillRect(mx + 2, my + 2, this.width - 2, this.height - 2);

      // draw 1px black border around menu
      pGraphics.setColor(0x000000);
      // The outline sits two pixels inside the width and height, and the fill starts two pixels
      // in.
      pGraphics.drawRect(mx, my, this.width - 3, this.height - 3);

      mx++;
      my++;

      pGraphics.setFont(font);

      // draw all menu items
      for (int i = 0; i < this.items.length; i++)
      {
         boolean selected = (i == this.selectedIndex);
         drawItem(mx, my, this.width - 4, this.rowHeight, pGraphics, selected, this.items[i]);

         my += this.rowHeight;
      }
   }

   private void drawItem(int x,
                         int y,
                         int w,
                         int h,
                         Graphics g,
                         boolean selected,
                         String text)
   {
      // fill item rect with a light red
      g.setColor(218, 172, 154);
      g.fillRect(x, y, w, h);

      int pos_x;
      int tile_w = this.tileImage.getWidth();
      // Tiles are centred: with w = 70 and a 16-pixel tile, 4 fit and the 6 spare pixels leave 3
      // on each side.
      int to_fit = w / tile_w;

      pos_x = (w - (to_fit * tile_w) >> 1) + x;

      int pos_y = y + (h >> 1);

      for (int i = 0; i < to_fit; i++)
      {
         g.drawImage(this.tileImage, pos_x, pos_y, Graphics.LEFT | Graphics.VCENTER);

         pos_x += tile_w;
      }

      // measure item string width
      int text_w = (text.length() > 0 ? this.font.stringWidth(text) : 0);
      // Shift after subtracting, so this is x + (w - text_w) / 2.
      int text_x = x + (w - text_w >> 1);
      int text_y = y + (h - this.font.getHeight() >> 1);

      // check if need to draw border highlight
      if (!selected)
      {
         // draw item border highlight rectangle
         g.setColor(0xffe6e6);
         g.drawLine(x, y + 1, x, y + h - 2);
         g.drawLine(x + 1, y, x + w - 2, y);

         // draw shadow below and right of highlight
         g.setColor(0x785a5a);
         g.drawLine(x + 1, (y + h) - 1, x + w - 2, (y + h) - 1);
         g.drawLine((x + w) - 1, y + 1, (x + w) - 1, y + h - 2);
      }
      else
      {
         // get y center position for highlight arrows, drawn with frame 4 as the settings cursor is
         int arrow_y = y + (h >> 1) - (this.arrowSize >> 1);

         // left of centered for item string
         drawArrow(g,
                   this.arrowImage,
                   (text_x - 3) + this.bounceOffsets[this.bounceFrame] - this.arrowSize,
                   arrow_y,
                   4);

         // right of centered item string
         drawArrow(g,
                   this.arrowImage,
                   (text_x + text_w + 3) - this.bounceOffsets[bounceFrame],
                   arrow_y,
                   4);
      }

      // draw an offset drop shadow for item string
      g.setColor(0xffffff);
      // The shadow is drawn first so the main text lies on top of it.
      g.drawString(text, text_x + 1, text_y + 1, Graphics.LEFT | Graphics.TOP);

      // draw item string, highlighted when selected
      g.setColor(selected ? 0xbf0000 : 0x000000);
      g.drawString(text, text_x, text_y, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Only the clip origin is compared, so a partial repaint from repaintArea() counts as a menu
    * repaint.
    */
   boolean isClipAtMenu(Graphics g)
   {
      int clip_x = g.getClipX();
      int clip_y = g.getClipY();

      if (clip_x == this.x && clip_y == this.y)
      {
         return true;
      }

      return false;
   }
}
