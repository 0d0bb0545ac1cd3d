package engine.midlet.motorolaA835;

public class ScrollingText {
	private int originX;
	private int originY;
	private int viewWidth;
	private int viewHeight;
	private int lineHeight;
	private int charWidth = 6;
	private int scrollY;
	private int scrollStep;

	private String[] lines;
	private int linesCount;

	private int lookPointer;

	private boolean update;

	private GameScreen screen;

	public ScrollingText(GameScreen screen, String name) {
		ScriptReader script;
		this.screen = screen;

		final String fileName = new StringBuffer().append(name).append(".txt")
				.toString();

		// load the script
		script = new ScriptReader(this.screen, fileName, 1);

		// load the header
		script.skipSpaces();
		// The header is six numbers, one per line: origin x, origin y, view width, view height,
		// line height and scroll step. One more line is skipped before the text.
		originX = script.readNumber();

		script.nextLine();
		script.skipSpaces();
		originY = script.readNumber();

		script.nextLine();
		script.skipSpaces();
		viewWidth = script.readNumber();

		script.nextLine();
		script.skipSpaces();
		viewHeight = script.readNumber();
		
		script.nextLine();
		script.skipSpaces();
		lineHeight = script.readNumber();
		
		script.nextLine();
		script.skipSpaces();
		scrollStep = script.readNumber();
		
		script.nextLine();
		script.skipSpaces();
		script.nextLine();

		// A first pass counts lines to size the array, then the reader rewinds here. The text must
		// end with a line starting with ":end".
		int textStart = script.getPosition();
		
		// load the amount of text
		linesCount = 0;
		while (!script.matchesAhead(":end")) {
			script.readToken();
			script.nextLine();
			linesCount++;
		}
		script.setPosition(textStart);

		// create memory for the lines objects
		lines = new String[linesCount];

		// read in the text
		for (int i = 0; i < linesCount; i++) {
			lines[i] = script.readToken();
			script.nextLine();
		}

		// initialize
		scrollY = originY;
		update = true;
	}

	/**
	 * Scrolls towards the start of the text, never past the first line.
	 */
	public void scrollDown() {
		
		// scrollY is the y of the first line. Capping it at originY keeps that line from moving
		// below the top of the view.
		scrollY += scrollStep;
		
		if (scrollY > originY) {
			scrollY = originY;
		}

		update = true;
	}

	/**
	 * Scrolls towards the end of the text, never past the last line.
	 */
	public void scrollUp() {
		
		scrollY -= scrollStep;
		
		// The lower bound puts the last line's bottom at the view's bottom. With origin y 20, line
		// height 10, 30 lines and view height 100, it is 20 - 300 + 100 = -180. Text shorter than
		// the view stays at originY.
		if (scrollY < (originY+(-lineHeight * linesCount) + viewHeight)) {
			scrollY = (originY+(-lineHeight * linesCount) + viewHeight);
		}
		if (scrollY > originY) {
			scrollY = originY;
		}

		update = true;
	}
	
	/**
	 * Reads a single number until a delimiter and uses that as an integer.
	 * 
	 * @param src - string to read through
	 * @return integer value
	 */
	private int parseNumber(String src) {
		String check = new String();
		int down;
		
		down = lookPointer;
		// Reads up to the next ',' or '>' and steps past it, so "C<255,0,0>" yields 255, 0 and 0
		// over three calls. With no delimiter before the last character it returns 0.
		while(lookPointer < src.length() - 1){
			check = src.substring(lookPointer, lookPointer+1);
			if(check.regionMatches(false, 0, ",", 0, 1) || check.regionMatches(false, 0, ">", 0, 1)){
				String s = src.substring(down, lookPointer);
				
				lookPointer++;
				return Integer.parseInt(s);
			}
			lookPointer++;
		}
		return 0;
	}

	/**
	 * Scans through a markup string and draws its colored chunks.
	 * 
	 * @param str - markup string
	 * @param x - x coord to draw at
	 * @param y - y coord to draw at
	 * @return true if the string contained color markup
	 */
	private boolean drawMarkup(String str, int x, int y, Painter p) {
		lookPointer = 0;
		boolean any = false;
		int offset = 0;
		String data = new String();
		
		// Strings shorter than four characters are never scanned and count as having no markup.
		// Chunk widths assume every glyph is charWidth pixels wide.
		while(lookPointer < str.length() - 3){
			//color marker
			if(str.substring(lookPointer, lookPointer+2).regionMatches(false, 0, "C<", 0, 2)){
				//draw before this markup
				if(offset == 0){
					if(lookPointer > 0){
						data = str.substring(offset, lookPointer);
						if(scrollY < originY + viewHeight){
							p.drawText(data, x, y);
						}
						x += data.length()*charWidth;
					}
				}
				
				//move beyond bracket
				lookPointer += 2;
				
				// The color stays set on the Graphics, so later lines without markup are drawn in
				// it too.
				p.setColorRgb(parseNumber(str), parseNumber(str), parseNumber(str));
				
				any=true;
			}
			
			//while markup follows
			if(any){
				offset = lookPointer;
				
				//go to next chunk of text
				while(lookPointer < str.length() - 1 && !str.substring(lookPointer, lookPointer+2).regionMatches(false, 0, "C<", 0, 2)){
					lookPointer++;
				}
				
				// When the scan reaches the last index, one more step includes the final
				// character.
				if(lookPointer == str.length() - 1){
					lookPointer++;
				}
				
				data = str.substring(offset, lookPointer);
				if(scrollY < originY + viewHeight){
					p.drawText(data, x, y);
				}
				x += data.length()*charWidth;
				
				//step back so the loop increment lands on the next marker
				lookPointer--;
			}
			
			lookPointer++;
		}
		return any;
	}

	public void render(Painter p) {
		int lineIndex;
		int endY;

		p.setClipRect(originX, originY, viewWidth, viewHeight);

		lineIndex = 0;
		endY = scrollY + (lineHeight * linesCount);

		if (update) {
			for (int i = scrollY; i < endY; i += lineHeight) {
				if (!drawMarkup(lines[lineIndex], originX, i, p)) {
					// A plain line is drawn if it starts within one line height above the view or
					// anywhere inside it.
					if (i >= originY - lineHeight
							&& i < originY + viewHeight) {
						p.drawText(lines[lineIndex], originX, i);
					}
				}
				lineIndex++;
			}
		}
	}

}
