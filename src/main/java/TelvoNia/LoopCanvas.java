/*
 * Base canvas for a frame-paced game loop that runs on its own thread, started by the constructor,
 * and is driven by a byte state field. The thread only calls update() while the state is
 * STATE_RUNNING and idles otherwise. A separate paused flag, set by hideNotify() or
 * pauseRendering() and cleared by showNotify(), freezes the whole loop, menu animation included.
 * An optional SelectionMenu shares the canvas: while it is open, the loop animates and repaints it
 * instead of calling update(). Key codes go to the menu through handleKeyEvent().
 */
package TelvoNia;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class LoopCanvas extends FullCanvas
                                 implements Runnable {
   // thread running the game loop
   private Thread thread = null;
   /**
    * Only IDLE, RUNNING, PAUSED and DESTROYED are assigned by this class; READY and HALTED appear
    * only in isValidTransition().
    */
   public static final byte STATE_IDLE = 0;
   public static final byte STATE_RUNNING = 1;
   public static final byte STATE_PAUSED = 2;
   public static final byte STATE_READY = 3;
   public static final byte STATE_HALTED = 4;
   public static final byte STATE_DESTROYED = 5;

   /**
    * Static, so the size is shared by every canvas and by SelectionMenu's repaint and clip resets;
    * subclasses overwrite the 128 default.
    */
   public static int screenWidth = 128;
   public static int screenHeight = 128;

   // current state of this loop
   protected volatile byte state = STATE_IDLE;

   /**
    * Milliseconds per frame; zero makes run() end after its first pass through the pacing step.
    */
   protected int frameDelay = 0;

   /**
    * Volatile because the display callbacks write it while the loop thread reads it.
    */
   private volatile boolean paused = false;

   protected SelectionMenu menu;

   protected MIDlet midlet;

   /**
    * The loop thread starts before subclass constructors run, and it waits in STATE_IDLE until
    * tryStart() switches to RUNNING.
    */
   public LoopCanvas(MIDlet midlet)
   {
      this.midlet = midlet;
      this.thread = new Thread(this);
      this.thread.start();
   }

   byte getState()
   {
      return this.state;
   }

   void setFrameDelay(int delay)
   {
      this.frameDelay = delay;
   }

   abstract protected void update();

   void showDisplayable(Displayable d)
   {
      // Showing the current Displayable again is left out, as MIDP does: MicroEmulator would send
      // it showNotify() and then hideNotify(), which leaves the loop paused.
      if (!d.isShown())
      {
         Display.getDisplay(this.midlet).setCurrent(d);
      }
   }

   public void run()
   {
      long timeStamp = System.currentTimeMillis();

      for (;this.state != LoopCanvas.STATE_DESTROYED;)
      {
         try
         {
            // Polls every 10 ms so that showNotify() resumes the loop quickly.
            if (this.paused)
            {
               Thread.sleep(10);

               continue;
            }

            if (this.menu != null)
            {
               if (this.menu.isActive())
               {
                  this.menu.advanceBounce();
                  this.menu.repaintArea(this);
               }
               else
               {
                  // in case the menu has issued a full repaint request, fix it
                  if (this.menu.needsRedraw())
                  {
                     this.menu.repaintArea(this);
                  }
               }
            }

            // With the menu open, update() is skipped but the frame is still paced below, so the
            // bounce runs at the frame rate.
            if (this.menu == null || !this.menu.isActive())
            {
               if (this.state == LoopCanvas.STATE_RUNNING)
               {
                  this.update();
               }
               else
               {
                  // Non-running states sleep one frame, or 50 ms when no delay is set, and skip
                  // pacing.
                  if (this.frameDelay > 0)
                  {
                     Thread.sleep(this.frameDelay);
                  }
                  else
                  {
                     Thread.sleep(50L);
                  }

                  continue;
               }
            }
           
            // Sleeps for whatever is left of the frame; with frameDelay 400 and 150 ms spent since
            // the last stamp, it sleeps 250 ms.
            if (this.frameDelay > 0)
            {
               long currentTimeStamp = System.currentTimeMillis();

               if (currentTimeStamp - timeStamp < this.frameDelay)
               {
                  Thread.sleep(this.frameDelay - (currentTimeStamp - timeStamp));
               }

               timeStamp = System.currentTimeMillis();
            }
            else
            {
               // this is not a frame based state machine - terminate
               this.state = LoopCanvas.STATE_DESTROYED;
            }
         }
         catch (Exception e)
         {
	    // recover from the game loop exception
            e.printStackTrace();
         }
      }

      // Reached only once the state is DESTROYED.
      this.thread = null;
   }
   
   /**
    * Only an idle loop can start; a paused loop must use resume().
    */
   boolean tryStart()
   {
      if (this.state != LoopCanvas.STATE_IDLE)
      {
         return false;
      }

      this.state = LoopCanvas.STATE_RUNNING;

      return true;
   }

   protected void paint(Graphics g)
   {
      // render the menu (if any)
      if (this.menu != null)
      {
         this.menu.drawMenu(g, this.state);
      }
   }

   /**
    * Returns 0 when there is no menu; otherwise the menu's result, such as -1 while it is open or
    * a 1-based item number on confirm.
    */
   protected int handleKeyEvent(int keyCode)
   {
      if (this.menu == null)
      {
         return 0;
      }

      return this.menu.handleKey(keyCode);
   }

   /**
    * DESTROYED, RUNNING and any undefined value are always accepted; IDLE only from RUNNING or
    * PAUSED, READY only from IDLE, PAUSED only from RUNNING, HALTED only from PAUSED. Only pause()
    * consults it.
    */
   boolean isValidTransition(byte state)
   {
      switch (state)
      {
         case STATE_DESTROYED:
         {
            break;
         }

         case STATE_IDLE:
         {
            if (!(this.state == STATE_RUNNING || this.state == STATE_PAUSED))
            {
               return false;
            }
         }

         break;

         case STATE_RUNNING:
         {
            break;
         }

         case STATE_READY:
         {
            if (!(this.state == STATE_IDLE))
            {
               return false;
            }
         }

         break;

         case STATE_PAUSED:
         {
            if (!(this.state == STATE_RUNNING))
            {
               return false;
            }
         }

         break;

         case STATE_HALTED:
         {
            if (!(this.state == STATE_PAUSED))
            {
               return false;
            }
         }

         break;
      }

      return true;
   }

   boolean resume()
   {
      // only a paused loop can be resumed
      if (this.state != LoopCanvas.STATE_PAUSED)
      {
         return false;
      }

      this.state = LoopCanvas.STATE_RUNNING;

      return true;
   }

   /**
    * Forces IDLE from any other state, paused or running alike.
    */
   boolean stop()
   {
      if (this.state == LoopCanvas.STATE_IDLE)
      {
         return false;
      }

      this.state = LoopCanvas.STATE_IDLE;

      return true;
   }

   boolean pause()
   {
      if (!isValidTransition(STATE_PAUSED))
      {
         return false;
      }

      // The comparison always holds, so a valid transition returns true.
      return ((this.state = LoopCanvas.STATE_PAUSED) == LoopCanvas.STATE_PAUSED);
   }

   /**
    * The loop thread finishes its current pass, then exits at the next condition check.
    */
   void destroy()
   {
      this.state = LoopCanvas.STATE_DESTROYED;
      this.thread = null;
   }

   /**
    * Only showNotify() clears the flag again.
    */
   void pauseRendering()
   {
      this.paused = true;
   }

   protected void hideNotify()
   {
      this.paused = true;
   }

   protected void showNotify()
   {
      this.paused = false;
   }
}
