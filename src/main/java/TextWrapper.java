/**
 * Wraps a char array of text into lines no wider than maxWidth pixels and applies inline '#' tags
 * for color, underline, color cycling, outline, reset, tab and line break. setText runs render
 * twice without a Painter: the first pass counts lines into itemCounter to size savedStates, and
 * the second records the character index and formatting in effect at the start of each page. After
 * that, render with a Painter draws the page at currentLine, while pageUp and pageDown move offset
 * and currentLine by lineLength lines. In paged mode each render call reveals one more character
 * through charLimit until isComplete reports the page done. The static font, lineHeight, tabWidth
 * and tagColors are shared by every instance and must be set before setText.
 */
public final class TextWrapper
{
	/**
	 * Letters that findWordEnd treats as a tag start when they follow '#', ending the current word
	 * before the '#'; processTag handles the same letters.
	 */
	private static char[] tagChars = {'c', 'u', 'b', 's', 'n', 't', 'r'};
	/**
	 * Used while '#b' cycling is on; begin moves colorIndex one step per render call and wraps
	 * from the ninth entry back to the first.
	 */
	private static int[] cycleColors = {0xff0000, 0xff00, 0xff, 0xff00ff, 
						  0xffff00, 0xffff, 0xf0f0f0, 0xffffff, 0};
	/**
	 * Indexed by the digit after '#c' or '#s', e.g. '3' - 48 gives index 3.
	 */
	public static int[] tagColors;
	public static int tabWidth = 0;
	public static int lineHeight = 0;
	/**
	 * One row per page start, where row n - 2 serves page n; columns hold the start index, color,
	 * underline and cycling flags (1 or -1), and fill and outline colors (-1 when not outlined).
	 */
	private int[][] savedStates;
	private int stateIndex = 0;
	/**
	 * True during setText's measuring passes, when saveState may write and render neither restores
	 * saved states nor stops at the page bottom.
	 */
	private boolean firstPass = true;
	public int totalItems = 0;
	private int itemCounter = 0;
	/**
	 * Index in lines of the first line on the current page; it moves in steps of lineLength.
	 */
	public int offset = 0;
	public int lineLength = 0;
	public int lineCount = 0;
	public int currentLine = 0;
	public char[] text = null;
	public int originX = 0;
	public int lineY = 0;
	public int maxWidth = 0;
	public int viewHeight = 0;
	public int anchorX = 0;
	public int anchorY = 0;
	private int colorIndex = 0;
	private int defaultColor = 0xffffff;
	private int currentColor = 0xffffff;
	public int lineWidth = 0;
	private boolean underlined = false;
	private boolean colorCycling = false;
	private boolean outlined = false;
	private int fillColor = 0;
	private int outlineColor = 0;
	public String currentWord = "";
	private boolean overflowed = false;
	private boolean paged = false;
	/**
	 * Upper bound on the character indices render processes; in paged mode it grows by one per
	 * call, which reveals the text gradually.
	 */
	private int charLimit = 0;
	private byte recordedLine = -1;
	private boolean pageFull = false;
	public int scrollFrames = 0;
	public int scrollY = 0;
	public boolean finished = false;
	
	public static TextMetrics font = null;
	
	public final void release()
	{
		int i = 0;
		
		if (savedStates != null)
		{
			for (i = 0; i < savedStates.length; i++)
			{
				if (savedStates[i] != null)
				{
					savedStates[i] = null;
				}
			}
			
			savedStates = null;
		}
		
		text = null;
	}
	
	/**
	 * Returns false when text is already set, so release or clear must come first, and also when
	 * any exception occurs during measuring.
	 */
	public final boolean setText(String str, int drawWidth, int pageHeight, boolean page, int spacing)
	{
		if (text != null)
		{
			return false;
		}
		
		try
		{
			text = str.toCharArray();
			
			maxWidth = drawWidth;
			// Rounds the page height down to a whole number of text lines. For example, 100 with
			// lineHeight 12 gives 96. A lineHeight of 0 throws here, and the catch turns that into a
			// false return.
			viewHeight = pageHeight / lineHeight * lineHeight;
			paged = page;
			recordedLine = -1;
			charLimit = 0;
			pageFull = false;
			scrollY = spacing;
			scrollFrames = 0;
			finished = false;
			
			firstPass = true;
			
			if (savedStates != null)
			{
				for (int i = 0; i < savedStates.length; i++)
				{
					if (savedStates[i] != null)
					{
						savedStates[i] = null;
					}
				}
				
				savedStates = null;
			}
			
			// Get size of text
			render(null, 0, 0);
			
			totalItems = itemCounter;
			
			// Lines per page, e.g. 96 / 12 gives 8.
			lineLength = (short)(viewHeight / lineHeight);
			// Pages rounded up, e.g. 20 lines at 8 per page gives 2, plus 1 for the remainder, so
			// 3.
			lineCount = (short)(totalItems / lineLength);
			lineCount += ((totalItems % lineLength) != 0) ? 1 : 0;
			currentLine = 1;
			offset = 0;
			
			// 6 state values per saved line
			savedStates = new int[lineCount + 1][6];
			
			// The second pass writes page-start rows from row 0.
			stateIndex = 0;
			
			// Generate states for scrolling
			render(null, 0, 0);
			
			// From here on, render restores saved state and stops once a page overflows.
			firstPass = false;
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public final void clear()
	{
		text = null;
		anchorX = 0;
		anchorY = 0;
	}
	
	public final boolean isReleased()
	{
		if (text == null)
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean canScrollDown()
	{
		if (offset + lineLength < totalItems)
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean canScrollUp()
	{
		if (offset > 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * When the page is not fully revealed, it is revealed at once; otherwise the page advances and
	 * wraps, e.g. with 20 lines at 8 per page, offset goes 0, 8, 16, then back to 0.
	 */
	public final void pageDown()
	{
		if (isComplete())
		{
			if (offset + lineLength < totalItems)
			{
				offset += lineLength;
				currentLine++;
			}
			else
			{
				offset = 0;
				currentLine = 1;
			}
		}
		else
		{
			showAll();
		}
	}
	
	/**
	 * On the first page it wraps to the last one: 20 / 8 * 8 gives 16 as the offset, while 16
	 * lines gives 16, then minus 8 gives 8, so an empty final page is never shown.
	 */
	public final void pageUp()
	{
		if (offset > 0)
		{
			offset -= lineLength;
			currentLine--;
		}
		else if (offset == 0)
		{
			offset = (short)((totalItems / lineLength) * lineLength);
			currentLine = lineCount;
			
			if ((totalItems % lineLength) == 0)
			{
				offset -= lineLength;
			}
		}
	}
	
	public boolean isComplete()
	{
		if (charLimit == text.length)
		{
			return true;
		}
		return pageFull;
	}

	public void showAll()
	{
		charLimit = text.length;
	}
	
	public void begin(Painter g, int originX, int originY)
	{
		// Starts at 1, and newLine adds one before saveState. That makes (itemCounter - 1) %
		// lineLength == 0 true on the first line of each new page, e.g. 9 and 17 for 8 lines per
		// page.
		itemCounter = 1;
		
		colorIndex++;
		
		if (colorIndex > cycleColors.length - 1)
		{
			colorIndex = 0;
		}
		
		underlined = false;
		colorCycling = false;
		outlined = false;
		lineWidth = 0;
		this.originX = originX;
		
		// newLine compares this running y against anchorY + viewHeight to detect a full page.
		lineY = originY + scrollY;
		
		currentWord = "";
		overflowed = false;
		
		if (g != null)
		{
			defaultColor = g.graphics.getColor();
			currentColor = defaultColor;
		}
		
		pageFull = false;
		
		if (anchorX != originX || anchorY != originY)
		{
			anchorX = originX;
			anchorY = originY;
		}
	}
	
	public final void render(Painter g, int originX, int originY)
	{
		// Whether or not to actually draw the line
		boolean draw = (g == null) ? false : true;
		int i = 0;
		
		if (text == null)
		{
			return;
		}
		
		begin(g, originX, originY);

		// If this is not the first line to be drawn, retrieve the stored
		// data from the previous line.
		if (currentLine > 1 && !firstPass)
		{
			// Row currentLine - 2 holds the state saved at the start of page currentLine, e.g.
			// page 3 reads row 1.
			currentColor = savedStates[currentLine - 2][1];
			
			underlined = (savedStates[currentLine - 2][2] == 1) ? true : false;
			colorCycling = (savedStates[currentLine - 2][3] == 1) ? true : false;

			outlined = (savedStates[currentLine - 2][4] != -1) ? true : false;
			fillColor = savedStates[currentLine - 2][4];
			outlineColor = savedStates[currentLine - 2][5];

			// On entering a new page in paged mode, the reveal restarts at that page's first
			// character.
			if (!firstPass && paged && recordedLine != currentLine)
			{
				recordedLine = (byte)currentLine;
				charLimit = savedStates[currentLine - 2][0];
			}
			
			i = savedStates[currentLine - 2][0];
		}
		else
		{
			i = -1;
		}
		
		i = (i != -1) ? i : 0;
		
		// Measuring and unpaged drawing process the whole text; paged drawing adds one visible
		// character per call.
		if (firstPass || !paged)
		{
			charLimit = text.length;
		}
		else
		{
			if (currentLine == 1 && recordedLine != currentLine)
			{
				recordedLine = (byte)currentLine;
				charLimit = 0;
			}
			
			if (charLimit < text.length)
			{
				charLimit++;
			}
		}
		
		for (; i < charLimit; i++)
		{
			// A '#' not followed by a known tag falls through and is handled as ordinary word
			// text.
			if (text[i] == '#')
			{
				int processed;
				
				// Check formatting tags
				if ((processed = processTag(i + 1)) != -1)
				{
					i = processed;
					continue;
				}
			}
			else if (text[i] == '\n')
			{
				newLine(i, true);
				continue;
			}
			
			if (i > text.length - 1)
			{
				break;
			}
			
			i = findWordEnd(i);
			
			// A word that would pass the right edge moves to a new line before it is drawn; each
			// word is followed by a 1-pixel gap.
			if ((originX + lineWidth + font.stringWidth(currentWord) + 1) > originX + maxWidth)
			{
				newLine(i, false);
			}
			
			// After measuring, drawing stops at the first line that would fall below the page.
			if (overflowed && !firstPass)
			{
				return;
			}
		
			if (draw)
			{
				drawWord(g);
			}
			
			lineWidth += font.stringWidth(currentWord) + 1;
			currentWord = "";
		}
		
	}
	
	/**
	 * Gathers ASCII characters into currentWord until a space, newline, tag, non-ASCII character
	 * or the width limit, returning the index of the last consumed character. A space ends the
	 * word and is consumed, while a newline or non-ASCII character is left for the next step. A
	 * character of 127 or above is a one-character word, so lines can break between any two of
	 * them.
	 */
	public int findWordEnd(int i)
	{
		int ps = i;
		
		// Standard character
		if (text[i] < 127)
		{
			for (ps = i; ps < text.length; ps++)
			{
				if (text[ps] >= 127 || text[ps] == ' ' || text[ps] == '#' || text[ps] == '\n')
				{
					if (text[ps] >= 127 || text[ps] == '\n')
					{
						ps--;
						break;
					}
					else if (text[ps] == '#')
					{
						// A '#' that starts a known tag ends the word before it; any other '#' is
						// appended and ends the word.
						if ((ps + 1) <= (text.length - 1))
						{
							boolean found = false;
							
							for (int k = 0; k < tagChars.length; k++)
							{
								if (text[ps + 1] == tagChars[k])
								{
									ps--;
									found = true;
									break;
								}
							}
							
							if (found)
							{
								break;
							}
						}
						
						currentWord += text[ps];
					}
					break;
				}
				
				// A single word wider than maxWidth is cut after the last character that fits.
				if ((font.stringWidth(currentWord) + font.stringWidth(text[ps] + "") + 1) > maxWidth)
				{
					ps--;
					break;
				}
				
				currentWord += text[ps];
			}
			
			i = ps;
		}
		else
		{
			currentWord = text[i] + "";
		}
		
		return i;
	}
	
	/**
	 * Takes the index just after '#' and returns the index of the tag's last character, so
	 * render's i++ resumes after it, or -1 for an unknown letter; '#c3' returns the index of '3'.
	 */
	public int processTag(int i)
	{
		switch (text[i])
		{
			case 'c':
				currentColor = tagColors[text[i + 1] - 48];
				return i + 1;
			case 'u':
				underlined = !underlined;
				return i;
			case 'b':
				colorCycling = !colorCycling;
				return i;
			case 's':
				// The first '#s' reads fill and outline digits and returns the second digit's
				// index; the next '#s' turns outlining off.
				if (!outlined)
				{
					outlined = true;
					fillColor = tagColors[text[i + 1] - 48];
					outlineColor = tagColors[text[i + 2] - 48];
					i++;
				}
				else
				{
					outlined = false;
					fillColor = -1;
					outlineColor = -1;
					return i;
				}
				return i + 1;
			case 'n':
				colorCycling = false;
				underlined = false;
				outlined = false;
				fillColor = -1;
				outlineColor = -1;
				currentColor = defaultColor;
				return i;
			case 't':
				lineWidth += tabWidth + 1;
				return i;
			case 'r':
				return newLine(i, true);
		}
		
		return -1;
	}
	
	/**
	 * For explicit breaks, the saved index is i + 1 so the page resumes after the break character;
	 * for wraps, saveState moves it back to the start of the word that did not fit.
	 */
	public int newLine(int i, boolean stop)
	{
		lineWidth = 0;
		lineY += lineHeight;
		itemCounter++;
		
		if (stop)
		{
			saveState(i + 1);
		}
		else
		{
			saveState(i);
		}
		
		// The page is full when another line would fall below the anchored area of viewHeight
		// pixels.
		if (lineY + lineHeight > anchorY + viewHeight)
		{
			overflowed = true;
			pageFull = true;
		}
		
		return i;
	}
	
	public void drawWord(Painter g)
	{
		int drawColor = currentColor;

		if (colorCycling)
		{
			drawColor = cycleColors[colorIndex];
		}

		g.setColor(drawColor);

		// Outlined text is drawn in outlineColor one pixel off on all four sides, then in
		// fillColor on top.
		if (outlined)
		{
			// Outlined text is drawn in outlineColor one pixel off on all four sides, then in
			// fillColor on top.
			String word = currentWord;
			int x = originX + lineWidth;
			int y = lineY;

			int[][] offsets =
			{
				{-1, 0},
				{0, -1},
				{1, 0},
				{0, 1}
			};

			g.setColor(outlineColor);

			for (int i = 0; i < offsets.length; i++)
			{
				g.drawString(word, x + offsets[i][0], y + offsets[i][1], 0);
			}

			g.setColor(fillColor);

			g.drawString(word, x, y, 0);
		}
		else
		{
			g.drawString(currentWord, originX + lineWidth, lineY, 0);
		}

		// The underline runs the word's width on the last pixel row of the line.
		if (underlined)
		{
			g.drawLine(originX + lineWidth, lineY + lineHeight - 1, originX + lineWidth + font.stringWidth(currentWord), lineY + lineHeight - 1);
		}
	}
	
	/**
	 * Writes only during setText's second pass, and only when a new line is the first line of a
	 * page.
	 */
	private void saveState(int i)
	{
		if (savedStates == null || !firstPass)
		{
			return;
		}
		
		if (((itemCounter - 1) % lineLength) == 0)
		{
			// If it was a whole word that overflowed, put it on the
			// next line
			if (currentWord.length() > 0)
			{
				// At the end of the buffer, or at the space after the word
				if (i == text.length || text[i] == ' ')
				{
					// E.g. a 3-letter word whose following space is at 11 starts at 11 - 3 = 8; if
					// it ends at index 10 with no space, 10 - (3 - 1) also gives 8.
					i -= currentWord.length();
				}
				else
				{
					i -= currentWord.length() - 1;
				}
			}
			
			savedStates[stateIndex][0] = i;
			savedStates[stateIndex][1] = currentColor;
			savedStates[stateIndex][2] = (underlined) ? 1 : -1;
			savedStates[stateIndex][3] = (colorCycling) ? 1 : -1;
			savedStates[stateIndex][4] = (outlined) ? fillColor : -1;
			savedStates[stateIndex][5] = (outlined) ? outlineColor : -1;

			stateIndex++;
		}
	}
	
	// The inline scroller in GameMain and SmsShopScreen's paged offer call these under their own
	// names.
	public void prepare(Painter g, int originX, int originY)
	{
		begin(g, originX, originY);
	}
	
	public int parseTag(int i)
	{
		return processTag(i);
	}
	
	public int readWord(int i)
	{
		return findWordEnd(i);
	}
	
	public final boolean isEmpty()
	{
		return isReleased();
	}
	
	public final void paint(Painter g, int originX, int originY)
	{
		render(g, originX, originY);
	}
	
	public final void scrollUp()
	{
		pageUp();
	}
	
	public final void scrollDown()
	{
		pageDown();
	}
	
	public boolean hasPages()
	{
		return isComplete();
	}
	
	public void nextLine()
	{
		showAll();
	}
}
