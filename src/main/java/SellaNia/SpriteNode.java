/*
 * A node in a chain of parents that stores its position in 8.8 fixed point. draw adds up the
 * offsets of all ancestors, converts the sum to pixels and draws through SpriteFont with one of
 * three calls.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;

class SpriteNode {
   SpriteFont sheet;
   SpriteNode parent;
   int animTick, animStep;
   int fixedX, fixedY;
   int[] scratch;
   int anchor;
   int frameId, altFrameId, frameFlag;

   SpriteNode(SpriteFont sheet, SpriteNode parent) {
      this.sheet = sheet;
      this.scratch = new int[4];
      this.parent = parent;
   }

   void setPosition(int x, int y) {
      // The pixel value is shifted into 8.8 form, so x = 3 becomes 768.
      this.fixedX = x << 8;
      this.fixedY = y << 8;
   }

   void setFrame(int frame) {
      if (frame != frameId) {
         frameId = frame;
         altFrameId = frameFlag = animTick = animStep = 0;
      }
   }

   void draw(Graphics g) {
      if (this.sheet == null)
         return;
      int worldX = this.fixedX, worldY = this.fixedY;
      // The world position is the node's own offset plus every ancestor's offset.
      for (SpriteNode node = this.parent; node != null; node = node.parent) {
         worldX += node.fixedX;
         worldY += node.fixedY;
      }
      int sx = toScreenX(worldX);
      int sy = toScreenY(worldY);
      sx += 0;
      sy += 0;
      // setFrame resets frameFlag to 0, which selects this first branch, drawing part altFrameId
      // of frame frameId.
      if (this.frameFlag >= 0) {
         this.sheet.drawFrame(g, this.frameId, this.altFrameId, sx, sy, this.anchor, 0, 0);
      } else if (this.frameId >= 0) {
         this.sheet.drawSprite(g, this.frameId, sx, sy, this.anchor);
      } else if (this.altFrameId >= 0) {
         this.sheet.drawParts(g, this.altFrameId, sx, sy, this.anchor, 0, 0);
      }
   }

   static int toScreenX(int fixed) {
      // The shift drops the fraction, so 0x380 maps to pixel 3.
      return (fixed >> 8) * 1 / 1;
   }

   static int toScreenY(int fixed) {
      return (fixed >> 8) * 1 / 1;
   }
}
