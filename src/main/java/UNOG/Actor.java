/*
 * Represents one card sprite that sits in an ActorList's doubly linked chain and is moved, skinned
 * and drawn each frame. activate starts a timed move: computeTarget finds the destination from the
 * owner list's side and this card's place in it, and splits the distance into per-frame steps,
 * which update then applies until the move ends. After that, update puts the card by its side code
 * every frame. playAction picks the sprite sheet and animation and, on its first run, sets the
 * static card metrics, so it has to run before any layout or target math.
 */
package UNOG;

class Actor implements Layout
{
	/**
	 * Chain links kept by the owning ActorList; append and moveActor rewrite them.
	 */
	public Actor prev;
	public Actor next;
	public int kind;
	public int slot;
	/**
	 * Position of this card within its list, written by ActorList.reindex; layout and spacingFor
	 * compare it with the owner's selection, so it is not a screen side.
	 */
	public int side;
	public int visible;
	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	public int stepX;
	public int stepY;
	
	
	/**
	 * Metrics shared by every card, set once from frame 0 of the first sheet in playAction;
	 * halfSpacing is spacing / 4, e.g. width 36 gives spacing 12 and halfSpacing 3.
	 */
	public static int width;
	public static int height;
	public static int spacing;
	public static int halfSpacing;
	/**
	 * When set, a side-0 card eases toward its place by spacing / 4 per frame instead of jumping
	 * there.
	 */
	public static boolean compact;
	/**
	 * Centre-pile position, 0..4 for scattered cards and 5 for a centred one, set in computeTarget
	 * and used as the key into slots.
	 */
	public int index;
	
	public boolean placed;
    Cursor sprite;
    Cursor overlay;
	Sprite image;
	public boolean moving;
	/**
	 * Animation played during a move, -1 for none; when it finishes, update calls playAction to
	 * show the resting frame.
	 */
	public int animId = -1;
	/**
	 * time counts the frames left in a move; delay is spent first, before any step is taken.
	 */
	public int time;
	public int delay;
	
	/**
	 * Scatter offsets for the centre pile, cycled by slotCount % 5 so five successive cards of
	 * kind up to 9 land at different spots.
	 */
	static final int[] offsetX = {-9, -3, 7, 12, 2};
	static final int[] offsetY = {-10, 3, -14, -3, -7};
	/**
	 * Last card to finish its move at each pile position 0..5.
	 */
	public static Actor[] slots = new Actor[6];
	public static int slotCount;
	
	public Actor() {

	}
	/**
	 * Starts a move lasting startDelay frames; sprite must already exist, so playAction has to
	 * have run. The per-frame steps come from computeTarget using the new time. Owner side 5
	 * clears the animation unless targetSide is 0, a pair of sides from 1..3 picks animation 9..14
	 * (targetSide 1 with owner side 2 gives 9), an unmatched pair keeps the previous animId, and
	 * targetSide 4 skips the choice.
	 */
	public void activate(boolean movingAnim, int startDelay, int targetSide, ActorList owner)
	{
		moving = movingAnim;
		time = startDelay;
		computeTarget(owner);
		int col = owner.side;
		sprite.setSprite(GameScreen.sprites[22]);
		if (targetSide == 4)
			return;
		if (col == 5)
		{
			if (targetSide != 0)
			{
				animId = -1;
				sprite.setAnimation(animId, 1);
			}
		}
		else
		{
			// pick the animation for a card passed between two sides
			if (targetSide != 0 && col != 0) {
				if (targetSide == 1 && col == 2)
					animId = 9;
				else if (targetSide == 2 && col == 1)
					animId = 11;
				else if (targetSide == 2 && col == 3)
					animId = 12;
				else if (targetSide == 3 && col == 2)
					animId = 13;
				else if (targetSide == 1 && col == 3)
					animId = 10;
				else if (targetSide == 3 && col == 1)
					animId = 14;
			}
			sprite.setAnimation(animId, 1);
		}
	}
	public void draw()
	{
		sprite.setPosition(posX, posY);
		sprite.draw();
		if (overlay != null && overlay.getAnimation() >= 0)
		{
			overlay.setPosition(posX, posY);
			overlay.draw();
		}
	}
	/**
	 * Called each frame by ActorList.layout or refresh; fallback is the card's coordinate along
	 * its row and skipSlot the owner's selected index. While moving it spends delay first, then
	 * adds stepX and stepY until time runs out; afterwards the switch places the card by
	 * targetSide, which also removes any drift left by truncated steps.
	 */
	public void update(int targetSide, int fallback, int skipSlot)
	{
		if (moving)
		{
			if (delay > 0)
			{
				delay--;
				updateAnimation(targetSide);
				return;
			}
			if (sprite.getAnimation() == animId && sprite.isFinished())
			{
				animId = -1;
				playAction(targetSide);
			}
			time--;
			// On arrival the steps are zeroed, so the setPosition below leaves the card where it
			// is.
			if (time <= 0)
			{
				moving = false;
				stepX = 0;
				stepY = 0;
				time = 0;
				if (GameScreen.isFlag2() && GameScreen.activeDialog != null && (GameScreen.activeDialog.kind == 7 || GameScreen.activeDialog.kind == 0) && GameScreen.lastPlayer != -1 && GameScreen.activePlayer == null && targetSide == 5)
					GameScreen.setState(7);
				if (this == GameScreen.activeDialog)
					GameScreen.activeDialog = null;
				// Only the top card of the discard pile fires the action and claims its pile
				// position, clearing placed on the card it displaces so refresh stops drawing that
				// one.
				if (this == GameScreen.discardDeck.tail)
				{
					GameScreen.handleKeyAction(kind, slot);
					if (slots[index] != null)
						slots[index].placed = false;
					slots[index] = this;
				}
			}
			setPosition(posX + stepX, posY + stepY);
			if (sprite != null)
				sprite.update(BaseCanvas.frameTime);
			updateAnimation(targetSide);
			return;
		}
		switch (targetSide)
		{
		case 0:
			if (GameScreen.autoMode || GameScreen.hasPlayerBlock)
			{
				// If the active player is not on side 0 or cannot act, the card just sits in the
				// unraised row.
				if (GameScreen.players[GameScreen.activePlayerIndex].seat != targetSide || GameScreen.players[GameScreen.activePlayerIndex].paused || GameScreen.players[GameScreen.activePlayerIndex].busy || GameScreen.players[GameScreen.activePlayerIndex].locked || GameScreen.players[GameScreen.activePlayerIndex].finished)
				{
					setPosition(fallback, BaseCanvas.screenHeight() - height);
					break;
				}
				// The selected card, whose list index equals skipSlot, is raised by spacing; here
				// it moves spacing / 4 a frame, e.g. 3 px for spacing 12, and snaps once closer
				// than that.
				if (compact)
				{
					if (skipSlot == side)
					{
						if (posY > BaseCanvas.screenHeight() - height - spacing)
							setPosition(posX, posY - spacing / 4);
						if (posY <= BaseCanvas.screenHeight() - height - spacing)
							setPosition(posX, BaseCanvas.screenHeight() - height - spacing);
					}
					else
					{
						if (posY < BaseCanvas.screenHeight() - height)
							setPosition(posX, posY + spacing / 4);
						if (posY >= BaseCanvas.screenHeight() - height)
							setPosition(posX, BaseCanvas.screenHeight() - height);
					}
					if (posX < fallback)
						posX += spacing / 4;
					else
					if (posX > fallback)
						posX -= spacing / 4;
					if (BaseCanvas.abs(posX - fallback) < spacing / 4)
						setPosition(fallback, posY);
				}
				else if (skipSlot == side)
				{
					setPosition(fallback, BaseCanvas.screenHeight() - height - spacing);
				}
				else 
				{
					setPosition(fallback, BaseCanvas.screenHeight() - height);
				}
			}
			else if (compact)
			{
				if (skipSlot == side)
				{
					if (posY > BaseCanvas.screenHeight() - height - spacing)
						setPosition(posX, posY - spacing / 4);
					if (posY <= BaseCanvas.screenHeight() - height - spacing)
						setPosition(posX, BaseCanvas.screenHeight() - height - spacing);
				}
				else
				{
					if (posY < BaseCanvas.screenHeight() - height)
						setPosition(posX, posY + spacing / 4);
					if (posY >= BaseCanvas.screenHeight() - height)
						setPosition(posX, BaseCanvas.screenHeight() - height);
				}
				if (posX < fallback)
					posX += spacing / 4;
				else
				if (posX > fallback)
					posX -= spacing / 4;
				if (BaseCanvas.abs(posX - fallback) < spacing / 4)
					setPosition(fallback, posY);
			}
			else if (skipSlot == side)
			{
				setPosition(fallback, BaseCanvas.screenHeight() - height - spacing);
			}
			else 
			{
				setPosition(fallback, BaseCanvas.screenHeight() - height);
			}
			break;
		// Sides 1, 2 and 3 are the left, top and right edges, with fallback as the coordinate
		// along that edge.
		case 1:
			setPosition(-10, fallback);
			break;
		case 2:
			setPosition(fallback, -10);
			break;
		case 3:
			setPosition(BaseCanvas.screenWidth() - height + 10, fallback);
			break;
		case 4:
			if (GameScreen.isFlag32())
				setPosition(0, SCREEN_HEIGHT);
			else
				setPosition(0, CENTER_Y + 28);
				break;
		case 5:
			// A scattered card keeps the spot chosen in computeTarget; a zero coordinate falls
			// back to the exact centre.
			if (targetX != 0 && targetY != 0 && kind <= 9)
			{
				setPosition(targetX, targetY);
				break;
			}
			setPosition(BaseCanvas.screenWidth() - width >> 1, BaseCanvas.screenHeight() - height >> 1);
			break;
		}
		if (sprite != null)
			sprite.update(BaseCanvas.frameTime);
		// Overlays are kept only for cards on side 0.
		if (targetSide != 0 && overlay != null)
			overlay = null;
		if (overlay != null && overlay.getAnimation() >= 0)
			overlay.update(BaseCanvas.frameTime);
		updateAnimation(targetSide);
	}
	/**
	 * Sets sheet 22 or 23 and the animation for the card's current side, creating the Cursor on
	 * first use, and returns early while a move animation is still playing. On side 0 the active
	 * player's seat and controlType decide: when the card goes to the last branch it gets
	 * animation 5, and otherwise slot 0 uses kind - 13 (plus 2 when visible is 0 and
	 * hasPlayerBlock) and other slots use kind on sheet 23. Sides 1..3 get 6..8 and side 4 gets 4.
	 */
	public void playAction(int targetSide)
	{
		if (moving && animId >= 0 && !sprite.isFinished())
			return;
		if (targetSide == 0 && (GameScreen.players[GameScreen.activePlayerIndex].seat != 0 || GameScreen.players[GameScreen.activePlayerIndex].controlType == 0))
			if (slot == 0)
			{
				image = GameScreen.sprites[22];
				if (image != null && sprite == null)
					sprite = new Cursor(image, posX, posY);
				sprite.setSprite(image);
				if (visible == 0 && GameScreen.hasPlayerBlock)
					sprite.setAnimation((kind - 13) + 2, -1);
				else
					sprite.setAnimation(kind - 13, -1);
			}
			else
			{
				image = GameScreen.sprites[23];
				if (image != null && sprite == null)
					sprite = new Cursor(image, posX, posY);
				sprite.setSprite(image);
				sprite.setAnimation(kind, -1);
			}
		else
		if (targetSide == 5)
			if (slot == 0)
			{
				image = GameScreen.sprites[22];
				if (image != null && sprite == null)
					sprite = new Cursor(image, posX, posY);
				sprite.setSprite(image);
				sprite.setAnimation(kind - 13, -1);
			}
			else
			{
				image = GameScreen.sprites[23];
				if (image != null && sprite == null)
					sprite = new Cursor(image, posX, posY);
				sprite.setSprite(image);
				sprite.setAnimation(kind, -1);
			}
		else
		if (targetSide == 4)
		{
			image = GameScreen.sprites[22];
			if (image != null && sprite == null)
				sprite = new Cursor(image, posX, posY);
			sprite.setSprite(image);
			sprite.setAnimation(4, -1);
			if (kind == 14 || kind == 13)
				slot = 0;
			if (GameScreen.isFlag32())
				setPosition(0, SCREEN_HEIGHT);
			else
				setPosition(0, CENTER_Y + 28);
		}
		else
		{
			image = GameScreen.sprites[22];
			if (image != null && sprite == null)
				sprite = new Cursor(image, posX, posY);
			sprite.setSprite(image);
			sprite.setAnimation(6 + (targetSide - 1), -1);
		}
		// card metrics are taken from the first loaded sprite
		if (width == 0 || height == 0)
		{
			width = image.getFrameWidth(0);
			height = image.getFrameHeight(0);
			spacing = width / 3;
			halfSpacing = spacing >> 2;
		}
	}
	/**
	 * The palette is set on the sheet object held in GameScreen.sprites, and every card on that
	 * sheet shares it, so this has to run right before each card's draw, as layout does. On sides
	 * 0 and 5 slot n picks palette n - 1, or n + 3 when visible is not 1 and hasPlayerBlock; slot
	 * 0 keeps the last card's palette and other sides use 0.
	 */
	public void updateAnimation(int targetSide)
	{
		if (targetSide == 0 || targetSide == 5)
		{
			if (slot != 0)
				if (visible != 1 && GameScreen.hasPlayerBlock)
					   image.setPalette(slot - 1 + 4);
				else
					   image.setPalette(slot - 1);
		}
		else
		{
			image.setPalette(0);
		}
	}
	public void setPosition(int newPosX, int newPosY)
	{
		posX = newPosX;
		posY = newPosY;
		sprite.setPosition(posX, posY);
	}
	/**
	 * The local side is the owner's side code, while this.side is this card's list index. For a
	 * hand it finds the same start as layout, then walks from head adding each later card's gap
	 * until it reaches the card with a matching index, so the target is where layout will draw it;
	 * sides 2 and 3 start at the far end and subtract.
	 */
	public void computeTarget(ActorList owner)
	{
		int side = owner.side;
		if (side != 5)
		{
			int count = owner.size();
			int ownerSide = owner.owner.selection;
			int pos = 0;
			if (side == 0)
			{
				int totalWidth;
				// Hand span is the first card's width plus count - 1 gaps: four full and the rest
				// halfSpacing past 5 cards, plus one spacing for the raised gap when
				// activePlayerIndex is 0. With width 36 and spacing 12, 7 cards on another side
				// give 36 + 48 + 6 = 90.
				if (count > 5)
					if (GameScreen.activePlayerIndex == 0)
						totalWidth = width + spacing * 5 + halfSpacing * (count - 5);
					else
						totalWidth = width + spacing * 4 + halfSpacing * (count - 5);
				else
				if (GameScreen.activePlayerIndex == 0)
					totalWidth = width + spacing * count;
				else
					totalWidth = width + spacing * (count - 1);
				pos = BaseCanvas.screenWidth() - totalWidth >> 1;
			}
			else
			{
				int totalWidth;
				if (count > 5)
					totalWidth = width + spacing * 4 + halfSpacing * (count - 5);
				else
					totalWidth = width + spacing * (count - 1);
				if (side == 2)
					pos = (BaseCanvas.screenWidth() + totalWidth >> 1) - width;
				else
				if (side == 1)
					pos = BaseCanvas.screenHeight() - totalWidth - 20 >> 1;
				else
					pos = (BaseCanvas.screenHeight() + totalWidth - 20 >> 1) - width;
			}
			int right = pos;
			
			// walk the hand until this card's position is reached
			for (Actor a = owner.head; a != null;)
			{
				if (a.side == this.side)
				{
					switch (side)
					{
					case 0:
						targetX = right;
						targetY = BaseCanvas.screenHeight() - height;
						break;
					case 1:
						targetX = -10;
						targetY = right;
						break;
					case 2:
						targetX = right;
						targetY = -10;
						break;
					case 3:
						targetX = BaseCanvas.screenWidth() - height + 10;
						targetY = right;
						break;
					default:
						break;
					}
					break;
				}
				a = a.next;
				if (a == null)
					continue;
				if (side == 0 && a.side == ownerSide + 1 && GameScreen.activePlayerIndex == 0)
					right += a.spacingFor(ownerSide, count, side == 0) + spacing;
				else
				if (side == 0 || side == 1)
					right += a.spacingFor(ownerSide, count, side == 0);
				else
					right -= a.spacingFor(ownerSide, count, side == 0);
			}

		}
		else
		{
			if (kind <= 9)
			{
				targetX = (BaseCanvas.screenWidth() - width >> 1) + offsetX[slotCount % 5];
				targetY = (BaseCanvas.screenHeight() - height >> 1) + offsetY[slotCount % 5];
				index = slotCount % 5;
				placed = true;
				slotCount++;
			}
			else
			{
				targetX = BaseCanvas.screenWidth() - width >> 1;
				targetY = BaseCanvas.screenHeight() - height >> 1;
				placed = true;
				index = 5;
			}
		}
		// Steps are truncated, e.g. from 40 to 100 over 8 frames gives 7 a frame and stops at 96;
		// time 0 keeps the previous steps.
		if (time != 0)
		{
			stepX = (targetX - posX) / time;
			stepY = (targetY - posY) / time;
		}
	}
	/**
	 * Returns the gap placed before this card, with index being the owner's selected position. Up
	 * to 5 cards every gap is full; beyond that exactly four gaps are full, matching the span
	 * sums: cards index - 1 to index + 2 around a middle selection (selection 4 of 9 widens cards
	 * 3 to 6), cards 1 to 4 near the start, or the last four near the end.
	 */
	public int spacingFor(int index, int count, boolean useHalfSpacing)
    {
        if (count <= 5)
            return spacing;
		// In phase 1 with gameState 4 and the active hand on side 0, the bottom row groups by slot
		// instead, with a full gap only where the slot changes.
		if (useHalfSpacing && GameScreen.phase == 1 && GameScreen.gameState == 4 && GameScreen.players[GameScreen.activePlayerIndex].hand.side == 0)
        {
            if (prev == null || prev.slot == slot)
                return halfSpacing;
            else
                return spacing;
        }
        if (count - 1 - index > 2 && index > 2)
        {
            if (side <= index && side + 2 > index)
                return spacing;
            else
            if (side > index && index + 2 >= side)
                return spacing;
            else
                return halfSpacing;
        }
        if (index <= 2)
        {
            if (side < 5)
                return spacing;
            else
                return halfSpacing;
        }
        if (side > count - 5)
            return spacing;
        else
            return halfSpacing;
    }
}
