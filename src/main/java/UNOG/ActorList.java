/*
 * Holds a doubly linked chain of Actor cards for one place on the table, named by side: 0 bottom,
 * 1 left, 2 top, 3 right, 4 a stack of which only the head is drawn, 5 the centre pile. Cards
 * enter through addActor or moveActor, which unlinks a card, re-skins it with playAction for the
 * new side and relinks it; reindex then writes each card's list position into its side field.
 * layout and refresh run every frame to place and draw cards, and the search methods report their
 * result through cursor.
 */
package UNOG;

class ActorList implements Layout
{

	public ActorList() {

	}
	public int size()
	{
		return size;
	}
	public void append(Actor actor)
	{
		if (actor == null)
			return;
		if (head != null)
		{
			actor.prev = tail;
			tail.next = actor;
			tail = actor;
		}
		else
		{
			tail = actor;
			head = actor;
			actor.next = null;
			actor.prev = null;
		}
		size++;
	}
	/**
	 * playAction runs before append so the Cursor exists and the shared metrics are set before any
	 * layout.
	 */
	public void addActor(int kind, int slot)
	{
		Actor a = new Actor();
		a.kind = kind;
		a.slot = slot;
		a.playAction(side);
		append(a);
	}
	/** Puts the actors in a random order (Fisher-Yates), relinking head, tail, prev and next. */
	public void shuffle()
	{
		Actor[] all = new Actor[size];
		int n = 0;
		for (Actor a = head; a != null; a = a.next)
			all[n++] = a;
		for (int i = n - 1; i > 0; i--)
		{
			int j = BaseCanvas.randomInt(0, i + 1);
			Actor t = all[i];
			all[i] = all[j];
			all[j] = t;
		}
		head = null;
		tail = null;
		size = 0;
		// Links are cleared because append leaves the new actor's own next as it was, so the last
		// card would otherwise keep a stale next.
		for (int i = 0; i < n; i++)
		{
			all[i].prev = null;
			all[i].next = null;
			append(all[i]);
		}
	}
	/**
	 * Out-of-range indexes are clamped: negative gives head, size or more gives tail, e.g. index 5
	 * in 3 cards returns the third.
	 */
	public Actor getAt(int index)
	{
		if (size == 0)
			return null;
		if (index <= 0)
			return head;
		if (index >= size)
			return tail;
		Actor a = head;
		for (; index > 0; index--)
			a = a.next;

		return a;
	}
	public static void moveActor(ActorList from, int fromIndex, ActorList to, int toIndex)
	{
		Actor moved = from.getAt(fromIndex);
		if (moved == null)
			return;
		// Unlinks moved, covering the only, head, tail and middle cases, and leaves its links
		// null.
		if (moved.prev == null)
		{
			if (moved.next == null)
			{
				from.head = null;
				from.tail = null;
			}
			else
			{
				from.head = moved.next;
				moved.next.prev = null;
				moved.next = null;
			}
		}
		else
		if (moved.next == null)
		{
			moved.prev.next = null;
			from.tail = moved.prev;
			moved.prev = null;
		}
		else
		{
			moved.prev.next = moved.next;
			moved.next.prev = moved.prev;
			moved.prev = null;
			moved.next = null;
		}
		from.size--;
		moved.playAction(to.side);
		if (to.size == 0)
		{
			to.head = moved;
			to.tail = moved;
		}
		else
		if (toIndex <= 0)
		{
			moved.next = to.head;
			to.head.prev = moved;
			to.head = moved;
		}
		else
		if (toIndex >= to.size)
		{
			moved.prev = to.tail;
			to.tail.next = moved;
			to.tail = moved;
		}
		else
		{
			// Walks toIndex - 1 steps so moved lands at position toIndex, e.g. toIndex 2 stops at
			// the second card and inserts after it.
			Actor a = to.head;
			for (; toIndex > 1; toIndex--)
				a = a.next;

			Actor right = a.next;
			moved.prev = a;
			a.next = moved;
			moved.next = right;
			right.prev = moved;
		}
		to.size++;
		// Both lists are renumbered because positions shifted in each.
		from.reindex();
		to.reindex();
	}
	/**
	 * Searches from position from to the end, then wraps to the start up to from, so the first
	 * match at or after from wins; checkVisible also requires visible > 0. cursor ends at the
	 * match, e.g. from 2 with a match at 4 leaves 4, and with no match it ends back at from.
	 */
	public boolean hasKind(int kind, int from, boolean checkVisible)
	{
		if (from < 0 || from > size)
			return false;
		Actor actor = getAt(from);
		cursor = from;
		
		for (; actor != null; actor = actor.next)
		{
			if (checkVisible)
			{
				if (actor.kind == kind && actor.visible > 0)
					return true;
			}
			else if (actor.kind == kind)
				return true;
			
			    cursor++;
		}

			actor = head;
			
			for (cursor = 0; actor != null && cursor < from;)
			{
				if (checkVisible)
				{
					if (actor.kind == kind && actor.visible > 0)
						return true;
				}
				  else if (actor.kind == kind)
				    	return true;
				
				actor = actor.next;
				cursor++;
			}

			return false;
		}
	/**
	 * Same wrap-around search as hasKind, matching slot.
	 */
	public boolean hasSlot(int slot, int from, boolean checkVisible)
	{
		if (from < 0 || from > size)
			return false;
		Actor actor = getAt(from);
		cursor = from;
		for (; actor != null; actor = actor.next)
		{
			if (checkVisible)
			{
				if (actor.slot == slot && actor.visible > 0)
					return true;
			}
			else if (actor.slot == slot)
				return true;
			cursor++;
		}

			actor = head;
			for (cursor = 0; actor != null && cursor < from;)
			{
				if (checkVisible)
				{
					if (actor.slot == slot && actor.visible > 0)
						return true;
				}
				else if (actor.slot == slot)
					return true;
				actor = actor.next;
				cursor++;
			}

			return false;
		}
	/**
	 * Same wrap-around search, matching slot with kind up to 9.
	 */
	public boolean hasSmallKindInSlot(int slot, int from, boolean checkVisible)
	{
		if (from < 0 || from > size)
			return false;
		Actor actor = getAt(from);
		cursor = from;
		for (; actor != null; actor = actor.next)
		{
			if (checkVisible)
			{
				if (actor.slot == slot && actor.kind <= 9 && actor.visible > 0)
					return true;
			}
			else if (actor.slot == slot && actor.kind <= 9)
				return true;
			cursor++;
		}

			actor = head;
			for (cursor = 0; actor != null && cursor < from;)
			{
				if (checkVisible)
				{
					if (actor.slot == slot && actor.kind <= 9 && actor.visible > 0)
						return true;
				}
				else if (actor.slot == slot && actor.kind <= 9)
					return true;
				actor = actor.next;
				cursor++;
			}

			return false;
		}
	/**
	 * Expects ascending slot and, within a slot, descending kind, and stops at the first card past
	 * the pair. cursor ends at the match or where the pair would go: for slots 1, 1, 2 and a
	 * slot-1 pair ranked after both it is 2, and past the end it equals size.
	 */
	public boolean containsAt(int targetKind, int targetSlot)
	{
		cursor = -1;
		for (Actor actor = head; actor != null;)
		{
			cursor++;
			if (actor.kind == targetKind && actor.slot == targetSlot)
				return true;
			if (actor.slot > targetSlot || (actor.slot == targetSlot && actor.kind < targetKind))
				return false;
			actor = actor.next;
		}

		cursor++;
		return false;
	}
	public void reindex()
	{
		Actor actor = head;
		int index = 0;
		for (; actor != null; index++)
		{
			actor.side = index;
			actor = actor.next;
		}
	}
	/**
	 * Finds the first card's coordinate as computeTarget does, then for each card calls update
	 * with that coordinate and draws it at once, so each card's palette is set just before it is
	 * drawn. On side 0 a full spacing is added after the selected card unless phase is 1 and
	 * gameState is 4.
	 */
	public void layout()
	{
		Actor a = head;
		int count = size();
		int pos = 0;
		if (side == 0)
		{
			int totalSpan;
			if (count > 5)
				if (GameScreen.autoMode || GameScreen.hasPlayerBlock)
					totalSpan = Actor.width + Actor.spacing * 4 + Actor.halfSpacing * (count - 5);
				else
					totalSpan = Actor.width + Actor.spacing * 5 + Actor.halfSpacing * (count - 5);
			else
			if (GameScreen.autoMode || GameScreen.hasPlayerBlock)
				totalSpan = Actor.width + Actor.spacing * (count - 1);
			else
				totalSpan = Actor.width + Actor.spacing * count;
			pos = BaseCanvas.screenWidth() - totalSpan >> 1;
		}
		else
		{
			int edge;
			if (count > 5)
				edge = Actor.width + Actor.spacing * 4 + Actor.halfSpacing * (count - 5);
			else
				edge = Actor.width + Actor.spacing * (count - 1);
			if (side == 2)
				pos = (BaseCanvas.screenWidth() + edge >> 1) - Actor.width;
			else
			if (side == 1)
				pos = BaseCanvas.screenHeight() - edge - 20 >> 1;
			else
				pos = (BaseCanvas.screenHeight() + edge - 20 >> 1) - Actor.width;
		}
		

		for (; a != null;)
		{
			int next = pos;
			a.update(side, next, owner.selection);
			a.draw();

			a = a.next;
			if (a != null)
				if (side == 0 && a.side == owner.selection + 1 && GameScreen.players[GameScreen.activePlayerIndex].hand.side == 0)
				{
					pos += a.spacingFor(owner.selection, count, side == 0);
					if (GameScreen.phase != 1 || GameScreen.gameState != 4)
						pos += Actor.spacing;
				}
				else
				if (side == 0 || side == 1)
					pos += a.spacingFor(owner.selection, count, side == 0);
				else
					pos -= a.spacingFor(owner.selection, count, side == 0);
		}

	}
	/**
	 * Side 4 draws only the head card; other sides draw only cards marked placed.
	 */
	public void refresh()
	{
		Actor a = head;
		if (a == null)
			return;
		if (side == 4)
		{
			a.update(side, -1, -1);
			a.draw();
		}
		else
			while (a != null) 
			{
				if (a.placed)
				{
					a.update(side, -1, -1);
					a.draw();
				}
				a = a.next;
			}
	}
	public void applySide()
	{
		for (Actor a = head; a != null; a = a.next)
			a.playAction(side);

	}
	public Actor head;
	public Actor tail;
	private int size;
	public Board owner;
	/**
	 * Position found by the last search call.
	 */
	public int cursor;
	public int side;

	
}
