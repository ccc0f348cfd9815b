/*
 * Lays out a page of text, form controls, images and rules into a BookDocument by moving a pen
 * position (cursorX, cursorY) across lines of up to maxWidth pixels. attach must run before any
 * other call, because it binds the target document, margins and base font that every layout method
 * reads. Each add method builds its form fields and link objects, then appends drawable items to
 * page.layoutItems and links to page.links. Each link is given the index of the item it is about
 * to own. The current line's height grows as taller items arrive, and newLine closes the line. The
 * font stack, the flags and linkId are shared state that callers set before laying out text and
 * clear afterwards.
 */
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageBuilder {
	private int maxWidth, leftMargin;
	private Font baseFont;
	public Font font;
	private Stack fontStack;
	public int cursorX, cursorY, linkId = -1, flags;
	private int lineHeight;
	public String anchor;
	/**
	 * The target document; every add method writes into its vectors, so it must be set by attach
	 * first.
	 */
	private BookDocument page;
	/**
	 * Current rule (set by addRule); each new item is stamped with it via
	 * setStyle/setAction/setBookmark.
	 */
	private Style rule;

	private boolean breakEnabled;
	private int anchorIndex = -1;
	private int pageWidth;

	public final Vector getItems() {
		return page.imageKeys;
	}

	/**
	 * Resets all per-page state; the cursor starts at the left margin taken from the canvas, not
	 * at 0.
	 */
	public final void attach(BrowserCanvas canvas, BookDocument document) {
		linkId = -1;
		page = document;
		cursorX = leftMargin = canvas.lineBreakType;
		cursorY = 0;
		maxWidth = canvas.contentWidth;
		pageWidth = canvas.canvasWidth;
		baseFont = canvas.font;
		font = canvas.font;
		lineHeight = font.getHeight();
		fontStack = new Stack();
		flags = 0;
		breakEnabled = false;
		anchor = null;
		anchorIndex = -1;
	}

	/**
	 * A null or empty title is replaced by a fixed placeholder string.
	 */
	public final void setTitle(String title) {
		if (title != null && title.length() != 0) {
			page.title = title;
			return;
		}
		page.title = "未命名";
	}

	/**
	 * If the line already has content, it is closed with height gap; otherwise the empty line just
	 * takes height gap. A base-font-high line then follows either way, leaving a vertical gap.
	 */
	public final void advance(int gap) {
		if (cursorX > leftMargin) {
			newLine(gap);
		} else
			lineHeight = gap;
		newLine(baseFont.getHeight());
	}

	public final void addSpace() {
		if (cursorX > 0)
			cursorX += font.charWidth(' ');
	}

	/**
	 * Zero and negative indexes are ignored, so the anchor stays -1 until a positive index
	 * arrives.
	 */
	public final void setAnchorIndex(int index) {
		if (index > 0)
			anchorIndex = index;
	}

	/**
	 * Flags stay at info after the call, and the font is restored to baseFont rather than to the
	 * font in use before the call.
	 */
	public final int layoutTextWithFont(String text, byte[] raw, ScreenBase link, int info, Font f) {
		font = f;
		flags = info;
		int n = layoutText(text, raw, link);
		font = baseFont;
		return n;
	}

	/**
	 * Returns cursorX after the text is placed. Short texts become one TextBlock, and long ones
	 * become one TextBlock whose lineBreaks holds the character offset ending each wrapped line.
	 * The block is drawn from (startX, renderY), the position of its first line.
	 */
	public final int layoutText(String text, byte[] raw, ScreenBase link) {
		int lineStart = cursorX;
		int renderX = lineStart;
		int total = text.length();
		if (link != null)
			link.select(page.layoutItems.size());
		if (total > 0) {
			int segLeft = 0;
			int textWidth = font.stringWidth(text);
			int[] breaks = new int[text.length()];
			int breakCount = 0;
			if (text != null) {
				text.indexOf("论坛参数");
				int sd = 0;
			}
			// Blank text under 5 chars is dropped when at line start or too wide to fit; if too
			// wide it still forces a line break.
			if ((renderX <= leftMargin || textWidth >= maxWidth - renderX) && total < 5
					&& Notifier.isBlank(text)) {
				if (textWidth >= maxWidth - renderX)
					newLine(font.getHeight());
				return renderX;
			}
			// The link picks up the pending anchor index only if no link id is set yet.
			if (link != null && anchorIndex >= 0 && linkId < 0)
				linkId = anchorIndex;
			// A link or breakable text that fits within one line, but would overflow here past
			// mid-line, is moved whole to the next line instead of being split.
			if ((breakEnabled || link != null) && textWidth + renderX >= maxWidth
					&& textWidth < maxWidth && renderX > maxWidth / 2) {
				newLine(font.getHeight());
				renderX = cursorX;
				lineStart = cursorX;
			}
			int renderY = cursorY;
			int startX = renderX;

			if (total > 0)
				if (textWidth >= maxWidth - renderX) {
					// Wrap the text, recording the offset at which each line ends
					do {
						// Starting guess of characters per line assumes about 12 pixels a char,
						// e.g. 240 free pixels gives a stride of 20, which the loops below then
						// widen or shrink to the real fit.
						int stride = (maxWidth - renderX) / 12;
						if (segLeft >= total)
							break;
						// No room left on this line: before any segment is placed, wrap to a fresh
						// line and retry; once segments exist, stop.
						if (stride <= 0) {
							if (segLeft != 0)
								break;
							newLine(font.getHeight());
							renderX = leftMargin;
							renderY = cursorY;
							startX = renderX;
							stride = (maxWidth - renderX) / 12;
						}
						if (segLeft + stride > total)
							stride = total - segLeft;
						String sub = text.substring(segLeft, segLeft + stride);
						int subWidth = font.stringWidth(sub);
						// The guess fits, so characters are added one at a time until the
						// substring is wider than the free space or the text runs out. Stride then
						// steps back once if it overshot.
						if (subWidth < maxWidth - renderX) {
							while (subWidth <= maxWidth - renderX) {
								stride++;
								if (stride + segLeft > total)
									break;
								sub = text.substring(segLeft, stride + segLeft);
								subWidth = font.stringWidth(sub);
							}
							if (subWidth > maxWidth - renderX)
								stride--;
							int space = sub.lastIndexOf(32);
							// The break falls at the last space of the substring when the trailing
							// word passes both Notifier.isCharType checks; otherwise it falls at
							// the counted stride.
							if (space <= 0 || stride + segLeft >= total) {
								segLeft += stride - 1;
							} else {
								String word = sub.substring(space);
								if (Notifier.isCharType(word,
										2)
										&& Notifier.isCharType(word, 1))
									segLeft += space;
								else
									segLeft += stride - 1;
							}
							int nextX;
							// More text remains, so the next segment starts a new line at the
							// margin; for the last segment the pen stays after it, capped at
							// maxWidth past renderX.
							if (segLeft < total - 1) {
								newLine(font.getHeight());
								nextX = leftMargin;
							} else {
								nextX = renderX + subWidth;
								if (subWidth > maxWidth - renderX)
									nextX = renderX + maxWidth;
							}
							lineStart = nextX;
							breaks[breakCount++] = segLeft;
							renderX = nextX;
						} else {
							// The guess is too wide, so characters are dropped from the end until
							// the substring fits or stride reaches 0.
							while (--stride > 0 && subWidth > maxWidth - renderX) {
								sub = text.substring(segLeft, stride + segLeft);
								subWidth = font.stringWidth(sub);
							}
							int space = sub.lastIndexOf(32);
							if (space <= 0 || stride + segLeft >= total) {
								segLeft += stride + 1;
							} else {
								String word = sub.substring(space);
								if (!Notifier.isCharType(word,
										2)
										|| !Notifier.isCharType(word, 1))
									segLeft += stride + 1;
								else
									segLeft += space;
							}
							// Every segment taken in this branch ends its line, so the pen always
							// returns to the left margin.
							newLine(font.getHeight());
							renderX = leftMargin;
							lineStart = leftMargin;
							breaks[breakCount++] = segLeft;
						}
					} while (segLeft < total);
				} else {
					// Text fits on the current line: the line is raised to the font height if
					// needed and the pen moves right by the text width.
					growLine(font.getHeight());
					renderX += textWidth;
					lineStart += textWidth;
				}
			TextBlock item;
			// Raw bytes, when given, are stored in place of the decoded string.
			if (raw != null)
				item = new TextBlock(raw, startX, renderY, font, flags, linkId);
			else
				item = new TextBlock(text, startX, renderY, font, flags, linkId);
			item.setStyle(rule);
			if (breakCount > 0) {
				// Only the used part of the breaks array is kept, trimmed to an array of exact
				// length.
				int[] actual = new int[breakCount];
				System.arraycopy(breaks, 0, actual, 0, breakCount);
				item.lineBreaks = actual;
			}
			page.layoutItems.addElement(item);
			// Button links get 2 extra pixels of line height and, when holding more than one item,
			// finish their line.
			if (link != null && link instanceof ButtonLink) {
				lineHeight += 2;

				if (link.getItemCount() > 1)
					newLine(lineHeight);
			}
			cursorX = lineStart;
			// Links and breakable text are followed by a 2-pixel gap, and the pen never passes
			// maxWidth.
			if (breakEnabled || link != null) {
				cursorX = lineStart += 2;
			}
			if (cursorX > maxWidth)
				cursorX = lineStart = maxWidth;
		}
		return cursorX;
	}

	public final void enableBreak() {
		breakEnabled = true;
	}

	public final void disableBreak() {
		breakEnabled = false;
	}

	public final BaseItem addInput(String name,
			String label,
			int rows,
			int cols,
			int maxLength,
			int type,
			FormRequest formVector,
			PropertyList form,
			Font fnt, boolean viewable) {
		// Inline field style 1: width comes from cols and the field sits on the current line.
		return addInputItem(name, label, rows, cols, maxLength, type, formVector,
				form, 1, false, false, null, viewable, null);
	}

	public final BaseItem addInput(String name,
			String label,
			int rows,
			int cols,
			int maxLength,
			int type,
			FormRequest formVector,
			PropertyList form,
			boolean hasClick,
			boolean hasFocus,
			String state, boolean mandatory) {
		// Block field style 0: the field takes its own full-width line.
		return addInputItem(name, label, rows, cols, maxLength, type, formVector,
				form, 0, hasClick, hasFocus, state, mandatory, null);
	}

	public final BaseItem addInputWithImage(String name,
			String label,
			int rows,
			int cols,
			int maxLength,
			int type,
			FormRequest formVector,
			PropertyList form,
			boolean hasClick,
			boolean hasFocus,
			String state, boolean mandatory, Image img) {
		// Block field style 2 with an image drawn in the field.
		return addInputItem(name, label, rows, cols, maxLength, type, formVector,
				form, 2, hasClick, hasFocus, state, mandatory, img);
	}

	private BaseItem addInputItem(String name,
			String label,
			int rows,
			int cols,
			int maxLength,
			int type,
			FormRequest formVector,
			PropertyList form,
			int fieldStyle,
			boolean hasClick,
			boolean hasFocus,
			String state, boolean mandatory, Image img) {
		// Defaults: 3 rows, 20 columns; a maxLength of 0 becomes -1.
		if (rows <= 0)
			rows = 3;
		if (cols <= 0)
			cols = 20;
		if (maxLength == 0)
			maxLength = -1;
		// Full-width fields leave an 8-pixel margin. Inline fields are cols space widths wide,
		// e.g. 20 cols at 5 px gives 100, clipped to the rest of the line minus 3.
		int w = maxWidth - 8;
		if (fieldStyle == 1) {
			w = cols * font.charWidth(' ');
			if (w >= maxWidth - cursorX - 3)
				w = maxWidth - cursorX - 3;
		}
		// A block field starts a new line sized to its rows plus 5; otherwise the current line
		// only grows to that height. Items already on the line are not realigned in that case.
		if (cursorX > leftMargin && fieldStyle == 0)
			newLine(rows * font.getHeight() + 5);
		else {
			if (lineHeight >= rows * font.getHeight() + 5)
				;
			else
				lineHeight = rows * font.getHeight() + 5;
		}
		BaseItem item = new BaseItem(name, label, true, state);
		BaseItem clickItem = null;
		BaseItem focusItem = null;
		// Click and blur companion fields, named clientAction, carry the state name with a suffix.
		if (hasClick)
			clickItem = new BaseItem("clientAction", Notifier.concat(state, ".click"), false, state);
		if (hasFocus)
			focusItem = new BaseItem("clientAction", Notifier.concat(state, ".blur"), false, state);
		// The input view is tied to the index the field box is about to get in layoutItems.
		TextInputView link = new TextInputView(item, page.layoutItems.size(), maxLength, type, clickItem, focusItem,
				formVector, hasClick, hasFocus, state, mandatory);
		page.links.addElement(link);

		TextFieldItem box = new TextFieldItem(item, cursorX, cursorY + 1, w, rows * font.getHeight() + 1,
				type, font, img);
		box.setAction(rule);
		page.layoutItems.addElement(box);
		// A PropertyList form takes precedence; companion fields are added only when the fields go
		// to formVector.
		if (form != null)
			form.addItem(item);
		else if (formVector != null) {
			formVector.addField(item);
			if (clickItem != null)
				formVector.addField(clickItem);
			if (focusItem != null)
				formVector.addField(focusItem);
		}
		if (page.extras != null) {
			page.extras.addElement(item);
			if (clickItem != null)
				page.extras.addElement(clickItem);
			if (focusItem != null)
				page.extras.addElement(focusItem);
		}
		// Block fields end their line with an extra global gap; inline fields move the pen past
		// the box plus 4 pixels.
		if (fieldStyle == 0 || fieldStyle == 2) {
			newLine(font.getHeight() + 3);
			cursorY += DownloadStore.lineGap;
		} else if (fieldStyle == 1)
			cursorX += w + 4;
		return item;
	}

	public final void addChoice(String label, String value, FormRequest vector,
			boolean selected, String linkText, boolean isCheckbox, boolean hasAttr) {
		addChoiceItem(label, value, vector, selected, 3, linkText, isCheckbox, hasAttr);
	}

	/**
	 * Mode 2 builds a boolean field and mode 3 a radio button. Other modes leave item null, yet a
	 * link and a box are still made. A null value becomes "on".
	 */
	public final void addChoiceItem(String label, String value, FormRequest vector,
			boolean selected, int mode, String linkName, boolean isCheckbox, boolean hasAttr) {
		if (value == null)
			value = "on";
		BaseItem item = null;

		if (mode == 2) {
			item = new BooleanField(label, value, selected, hasAttr, linkName);

			if (vector != null)
				vector.addField(item);
		} else if (mode == 3) {
			item = new RadioButton(vector, label, value, selected, hasAttr, linkName);

			if (vector != null)
				vector.addGroupItem((RadioButton) item);
		}
		if (page.extras != null && item != null)
			page.extras.addElement(item);
		// Only the checkbox flag adds the clientAction companion; a null vector skips it.
		if (vector != null && isCheckbox) {
			BaseItem aButton = new BaseItem("clientAction", Notifier.concat(linkName, ".click"), false, linkName);

			vector.addField(aButton);
		}

		ChoiceLink link = new ChoiceLink(vector, item, page.layoutItems.size(), isCheckbox, linkName, hasAttr);

		page.links.addElement(link);
		// The square box is 4 pixels shorter than the font, and it wraps to a new line only if it
		// does not fit the remaining width.
		int sz = font.getHeight() - 4;
		if (sz > maxWidth - cursorX) {
			newLine(sz + DownloadStore.lineGap);
		} else
			growLine(sz + DownloadStore.lineGap);

		TextFieldItem box = new TextFieldItem(item, cursorX, cursorY, sz, sz, 0, null, null);
		box.setAction(rule);
		page.layoutItems.addElement(box);
		cursorX += sz + 1;
	}

	/**
	 * Adds a form field with no visible item; a null label adds nothing, and a null value becomes
	 * empty.
	 */
	public final void addLabel(String labelText, String value, FormRequest vector, String id) {
		if (labelText != null) {
			if (value == null)
				value = "";
			BaseItem item = new BaseItem(labelText, value, true, id);

			if (vector != null) {
				vector.addField(item);
			}
			if (page.extras != null) {
				page.extras.addElement(item);
			}
		}
	}

	/**
	 * Type 5 only defaults its label and creates no field. Type 4 gets a default label plus a
	 * field and a click companion, and other types get the same pair with no default.
	 */
	public final void addButtons(String name, String value, FormRequest formVector, int type, byte[] raw,
			String id) {
		BaseItem item = null, aButton = null;
		if (type == 5) {
			if (value == null || value.length() == 0)
				value = "重置";
		} else if (type == 4) {
			if (value == null || value.length() == 0)
				value = "提交";
			item = new BaseItem(name, value, false, id);

			if (formVector != null) {
				formVector.addField(item);
			}
			aButton = new BaseItem("clientAction", Notifier.concat(id, ".click"), false, id);

			if (formVector != null)
				formVector.addField(aButton);
		} else {
			item = new BaseItem(name, value, false, id);

			if (formVector != null)
				formVector.addField(item);
			aButton = new BaseItem("clientAction", Notifier.concat(id, ".click"), false, id);

			if (formVector != null)
				formVector.addField(aButton);
		}
		if (page.extras != null && item != null)
			page.extras.addElement(item);
		String labelText = Notifier.concat3(" ", value, " ");

		ButtonLink link = new ButtonLink(formVector, item, aButton);

		int textWidth = font.stringWidth(labelText);
		// The button wraps only when it is too wide and the pen is not at x 0; after layout the
		// pen is moved 2 more pixels.
		if (textWidth >= maxWidth - cursorX && cursorX > 0)
			newLine(font.getHeight() + DownloadStore.lineGap + 2);
		cursorX = layoutText(labelText, null, link) + 2;
		page.links.addElement(link);
	}

	public final ButtonLink addActionButton(String labelText, String value, FormRequest vector, int type, byte[] raw,
			String id) {
		return addActionLink(labelText, value, vector, type, raw, id, null);
	}

	/**
	 * Only type 0 builds fields; for it a null value takes s as label and becomes empty, and a
	 * null s takes the label. Other types clear all three texts.
	 */
	public final ButtonLink addActionLink(String labelText, String value, FormRequest vector, int type, byte[] raw,
			String s, String displayText) {
		if (type == 0) {
			if (value == null)
				labelText = s;
			if (value == null)
				value = "";
			if (s == null && labelText != null)
				s = labelText;
		} else
			s = value = labelText = null;
		BaseItem aLabel = null, aButton = null;
		if (type == 0) {
			aLabel = new BaseItem(labelText, value, false, s);

			aButton = new BaseItem("clientAction", Notifier.concat(s, ".click"), false, s);
			if (page.extras != null) {
				page.extras.addElement(aLabel);

				page.extras.addElement(aButton);
			}
			if (vector != null) {
				vector.addField(aLabel);
				vector.addField(aButton);
			}
		}
		String labelText1 = Notifier.concat3(" ", value, " ");
		ButtonLink link = new ButtonLink(vector, aLabel, aButton);
		int textWidth;
		// A non-empty displayText replaces the space-padded value both for measuring and for
		// layout.
		if (displayText != null && displayText.length() > 0) {
			textWidth = font.stringWidth(displayText);
		} else {
			textWidth = font.stringWidth(labelText1);
		}
		if (textWidth >= maxWidth - cursorX && cursorX > 0)
			newLine(font.getHeight() + DownloadStore.lineGap + 2);
		if (displayText != null && displayText.length() > 0) {
			cursorX = layoutText(displayText, null, link) + 2;
		} else {
			cursorX = layoutText(labelText1, null, link) + 2;
		}
		page.links.addElement(link);
		return link;
	}

	/**
	 * Registers a select list and draws it as one box wide enough for its longest option.
	 */
	public final void addOptionList(SelectItem list, PropertyList form, FormRequest vector,
			boolean isCheckbox, PropertyList linkSelect) {
		if (list.options != null)
			list.options.trimToSize();
		String linkText = list.id;
		if (form != null)
			form.addItem(list);
		else if (vector != null) {
			vector.addField(list);

			if (isCheckbox) {
				if (linkText == null)
					linkText = list.name;
				BaseItem aCheckbox = new BaseItem("clientAction", Notifier.concat(linkText, ".click"), false,
						linkText);

				vector.addField(aCheckbox);
			}
		}
		if (page.extras != null && list != null)
			page.extras.addElement(list);
		BookmarkChooser chooser = new BookmarkChooser(list, page.layoutItems.size(), font, isCheckbox, vector, linkText,
				linkSelect);

		page.links.addElement(chooser);
		int w = 0;
		if (list.options != null) {
			Enumeration subItems = list.options.elements();
			boolean hasSelected = false;
			for (; subItems.hasMoreElements();) {
				SelectOption listItem = (SelectOption) subItems.nextElement();
				if (listItem.done)
					hasSelected = true;
				// Each option is measured with 2 pixels of padding, and the widest one sets w.
				int sw = font.stringWidth(listItem.url) + 2;
				if (sw > w) {
					w = sw;
					// Width stops growing at maxWidth minus the font height, leaving room for the
					// box's extra font-height width added below; the later options are still looked
					// at for the selected one.
					if (w > maxWidth - font.getHeight()) {
						w = maxWidth - font.getHeight();
					}
				}
			}
			// A single-choice list with no selected option gets its first option marked selected.
			if (!hasSelected && !list.multiple
					&& list.options.size() > 0) {
				SelectOption entry = (SelectOption) list.options.elementAt(0);
				entry.keepAlive = true;
				entry.done = true;
			}
		}
		// This list id always gets nearly the full line: maxWidth minus font height minus 5.
		if ("ext:bookmark/main".equals(list.id))
			w = maxWidth - font.getHeight() - 5;
		// The box is one font height wider than its text, e.g. 200 max, 16 px font and a 210-px
		// option gives 184 + 16 = 200.
		w += font.getHeight();
		if (w > maxWidth - cursorX)
			newLine(font.getHeight() + DownloadStore.lineGap + 2);
		else
			growLine(font.getHeight() + DownloadStore.lineGap + 2);
		TextFieldItem box = new TextFieldItem(list, cursorX, cursorY, w,
				font.getHeight() + 1, 0, null, null);
		box.setAction(rule);
		page.layoutItems.addElement(box);
		cursorX += w + 3;
	}

	/**
	 * Only ever raises the line height; page.cursor then tracks the new bottom, and items already
	 * on the line are re-seated.
	 */
	private void growLine(int lineHeight1) {
		if (lineHeight1 > lineHeight) {
			lineHeight = lineHeight1;

			page.cursor = cursorY + lineHeight;
			if (cursorX > leftMargin)
				realignLine();
		}
	}

	// Moves the items of the current line down so they sit on the line's bottom edge
	public final void realignLine() {
		// Walks back from the newest item and stops at the first one at or above the line top, so
		// only items of the current line move; e.g. cursorY 100, height 20 puts a 12-px item at y
		// 108.
		for (int i = page.layoutItems.size() - 1; i >= 0;) {
			Box item = (Box) page.layoutItems.elementAt(i);
			if (item.y <= cursorY)
				break;
			item.y = (cursorY + lineHeight - item.getHeight());
			i--;
		}
	}

	/**
	 * Holders with no entries are not registered as links.
	 */
	public final void addBlock(ImageHolder block) {
		if (block.count > 0)
			page.links.addElement(block);
	}

	/**
	 * The lowercased name is mapped to the current y; nothing is recorded when the document has no
	 * anchor table.
	 */
	public final void registerAnchor(String name) {
		if (page.anchors == null)
			return;
		page.anchors.put(name.toLowerCase(), new Integer(cursorY));
	}

	/**
	 * Without a form vector nothing is added. Otherwise the button takes its own line with the
	 * text "Open" pushed towards the right edge.
	 */
	public final void addSectionBlock(String text, FormRequest formVector, String name) {
		if (formVector == null)
			return;
		NamedItem fbutton = new NamedItem(text, name);
		UploadSourceView link = new UploadSourceView(fbutton);
		if (page.extras != null)
			page.extras.addElement(fbutton);
		formVector.addField(fbutton);
		if (cursorX > 0) {
			newLine(font.getHeight() + 4);
			cursorY += DownloadStore.lineGap;
		}
		int w = font.stringWidth("Open");
		cursorX = maxWidth - w - 8;
		// The layout result overrides the right-aligned start, and any pen position past 7 then
		// ends the line.
		cursorX = layoutText("Open", null, link);
		if (cursorX > 7)
			newLine(font.getHeight());
		cursorY += 3;
		page.links.addElement(link);
	}

	/**
	 * The rule starts at the current y and spans the page width; a non-positive thickness returns
	 * null and keeps the previous rule.
	 */
	public final Style addRule(int thickness) {
		if (thickness > 0) {
			rule = new Style(0, cursorY, pageWidth, 1, thickness);
			return rule;
		}
		return null;
	}

	/**
	 * Works out the rule's bottom y. A rule begun on this line ends below it (plus gap) when the
	 * line has content, else 1 pixel down. A rule begun earlier ends 1 pixel down at the margin,
	 * else below the line.
	 */
	public final void placeRule(Style rule1) {
		if (rule1 == null)
			return;
		int ruleY = cursorY;
		if (rule1.y == cursorY) {
			if (cursorX > leftMargin) {
				ruleY += lineHeight + DownloadStore.lineGap;
			} else
				ruleY++;
		} else if (leftMargin == cursorX)
			ruleY++;
		else
			ruleY += lineHeight;
		rule1.setHeight(ruleY);
		page.marks.addElement(rule1);
	}

	public final void addSeparator(int color) {
		addSpacer(color, Graphics.SOLID);
	}

	public final void addSpacer(int color, int strokeStyle) {
		if (cursorX > leftMargin) {
			newLine(DownloadStore.lineGap);
		} else
			lineHeight = DownloadStore.lineGap;
		SpaceItem space = new SpaceItem(0, cursorY + DownloadStore.lineGap, pageWidth, strokeStyle, color);

		page.layoutItems.addElement(space);
		newLine(baseFont.getHeight());
		cursorY += 3;
	}

	public final void addImage(String name, int handle, String altText) {
		addImageLinked(name, handle, altText, null, null);
	}

	/**
	 * Stores the alt text under the name and queues a note of kind 5 holding the handle and link.
	 */
	public final void addImageLinked(String name, int handle, String altText, String linkText, MenuItem linkList) {
		MenuItem note = new MenuItem(name, 5, handle, linkList, linkText);

		page.keys.put(name, altText);
		page.notes.addElement(note);
	}

	public final void addImageSized(String path, int w, int h, boolean centered,
			ScreenBase link, String altText) {
		if (path == null || path.length() == 0)
			return;
		if (w < 0 || h < 0)
			return;
		// The cache key uses the requested size, before any scaling below.
		String key = Notifier.concat4(path, "#", w + ",", String.valueOf(h));
		// Over-wide images are scaled to maxWidth keeping aspect, e.g. 480x320 on 240 becomes
		// 240x160; height never drops below 1.
		if (w > maxWidth) {
			h = maxWidth * h / w;
			w = maxWidth;
			if (h == 0)
				h = 1;
		}
		if (link != null)
			link.select(page.layoutItems.size());
		// Centered images take their own line, with height h and x chosen so the image sits in the
		// middle.
		if (centered) {
			if (cursorX > leftMargin)
				newLine(baseFont.getHeight());
			lineHeight = h;
			cursorX = (maxWidth - w) / 2;
		} else if (w > maxWidth - cursorX)
			newLine(h);
		else
			growLine(h);

		int ih = h;
		// An unknown 0x0 size is queued as "index#key" in imageKeys for later sizing, and the
		// image fills the line height.
		if (w == 0 && h == 0) {
			if (page.imageKeys == null) {
				page.imageKeys = new Vector();
			}
			String pendingKey = page.layoutItems.size() + "#" + key;
			page.imageKeys.addElement(pendingKey);
			ih = lineHeight;
		}
		// The image is bottom-aligned on the line.
		int y = cursorY + lineHeight - ih;

		ImageItem im = new ImageItem(page.imageCache, key, cursorX, y, w, h,
				altText);

		im.setBookmark(rule);

		page.layoutItems.addElement(im);
		// After a centered image the pen drops below it and resets to a base-font line; otherwise
		// it moves right only for images wider than 5 pixels.
		if (centered) {
			cursorY += h + DownloadStore.lineGap;
			page.cursor += lineHeight;
			lineHeight = baseFont.getHeight();
			cursorX = leftMargin;
		} else
			cursorX += w > 5 ? w + leftMargin : 0;
	}

	/**
	 * Moves down by the closing line's height plus the global gap, then opens a line of the given
	 * height whose bottom page.cursor records.
	 */
	public final void newLine(int lineHeight1) {
		cursorY += lineHeight + DownloadStore.lineGap;
		cursorX = leftMargin;

		page.cursor = cursorY + lineHeight1;
		lineHeight = lineHeight1;
	}

	/**
	 * Breaks only when onNewLine is set and the line has content. Context 13, or context 3 inside
	 * a form, never break, and context 1 skips the extra sixth-of-a-font gap, e.g. 3 px for an
	 * 18-px font.
	 */
	public final void breakIfNeeded(boolean onNewLine, boolean hardBreak, PropertyList form,
			byte ctx) {
		if (!onNewLine || cursorX <= leftMargin)
			return;
		if (cursorX > leftMargin || hardBreak) {
			if (form == null || form != null && ctx != 3) {
				if (ctx == 13)
					return;
				if (ctx == 1) {
				} else
					cursorY += font.getHeight() / 6;
				newLine(font.getHeight());
			}
		}
	}

	/**
	 * The inverse case: breaks only when onNewLine is false and the pen is past x 3, and never for
	 * contexts 19, 13 or 3 inside a form.
	 */
	public final void breakAfterBlock(boolean onNewLine, PropertyList form, byte ctx) {
		if (onNewLine || cursorX <= 3)
			return;
		if (ctx != 19 && ctx != 13 && (form == null || form != null && ctx != 3)) {
			if (ctx == 1) {
			} else
				cursorY += font.getHeight() / 6;
			newLine(font.getHeight());
		}
	}

	/**
	 * Unlike attach, the pen goes to x 0 rather than to the margin, and the document, base font
	 * and font stack are kept.
	 */
	public final void resetLayout(BrowserCanvas canvas) {
		cursorX = 0;
		cursorY = 0;

		leftMargin = canvas.lineBreakType;
		maxWidth = canvas.contentWidth;
		lineHeight = baseFont.getHeight();
		breakEnabled = false;
		anchor = null;
		anchorIndex = -1;
	}

	/**
	 * Builds a click field and a ".y" field, then draws an image when image mode is on and the
	 * label text otherwise.
	 */
	public final ButtonLink addLinkPair(FormRequest vector, String textName, String textValue,
			String imagePath, String labelText, int w, int h, boolean centered) {
		BaseItem aButton = new BaseItem("clientAction", Notifier.concat(textValue, ".click"), false, textValue);
		BaseItem aLabel = new BaseItem(Notifier.concat(textName, ".y"), null, false, textValue);

		if (vector != null) {
			vector.addField(aButton);
			vector.addField(aLabel);
		}
		ButtonLink link = new ButtonLink(vector, aButton, aLabel);
		if (DownloadStore.imageMode > 0) {
			addImageSized(imagePath, w, h, centered, link, labelText);
		} else {
			layoutText(labelText, null, link);
		}
		page.links.addElement(link);
		return link;
	}

	public final void restoreFont() {
		font = baseFont;
	}

	/**
	 * Size 11 asks for a large font, or medium when the base font is small; any other
	 * size gives a small font, plain style.
	 */
	public final void setFontSize(byte size) {
		int sizeConstant = 0;
		if (size == 11) {
			sizeConstant = Font.SIZE_LARGE;
			if (baseFont.getSize() == Font.SIZE_SMALL)
				sizeConstant = Font.SIZE_MEDIUM;
		} else
			sizeConstant = Font.SIZE_SMALL;
		font = Font.getFont(font.getFace(), Font.STYLE_PLAIN, sizeConstant);
	}

	/**
	 * Popping an empty stack is caught and printed, so the font stays unchanged.
	 */
	public final void popFont() {
		try {
			font = (Font) fontStack.pop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the current font and adds the style bits to it, keeping face and size.
	 */
	public final void pushFont(int style) {
		fontStack.push(font);
		font = Font.getFont(font.getFace(), font.getStyle() | style, font
				.getSize());
	}

	/**
	 * Bit 4 is set only when bit 1 is already on; disabling later clears 2 and 4 but leaves bit 1.
	 */
	public final void enableStyleFlags() {
		flags |= 2;
		if ((flags & 1) != 0) {
			flags |= 4;
		}
	}

	public final void disableStyleFlags() {
		flags &= ~2;
		flags &= ~4;
	}

	public final void enableAltFlag() {
		flags |= 1;
	}

	public final void disableAltFlag() {
		flags &= ~1;
	}

	public final void pushBoldFont() {
		pushFont(Font.STYLE_BOLD);
	}

	public final void popBoldFont() {
		popFont();
	}

	public final void addHeading(String text) {
		addTextWithId(text, 0);
		newLine(baseFont.getHeight());
	}

	/**
	 * The id applies to this one block only, and a third-of-a-font gap follows it.
	 */
	public final void addTextWithId(String text, int id) {
		linkId = id;
		layoutText(text, null, null);
		clearLinkId();
		newLine(baseFont.getHeight() / 3);
	}

	public final void addIndexedText(String text, int id) {
		linkId = id;
		layoutText(text, null, null);
		clearLinkId();
	}

	/**
	 * Text is drawn under link id 255, and its holder is registered only if it gained entries.
	 */
	public final void addMessage(String text, String value) {
		ImageHolder link = new ImageHolder(null, value, false, false);
		linkId = 255;
		layoutText(text, null, link);
		clearLinkId();
		addBlock(link);
	}

	/**
	 * Order matters: the rule is opened before the title and closed after it, and the pen then
	 * jumps to the rule's bottom. Flags stay set to 1 afterwards.
	 */
	public final void addSectionBlockWithStyle(String title, String anchor) {
		registerAnchor(anchor);
		Style rule = addRule(0xeeeeee);
		addSeparator(0xeeeeee);
		linkId = 0xffffff;
		flags = 1;
		layoutText(title, null, null);
		clearLinkId();
		newLine(baseFont.getHeight());
		placeRule(rule);
		cursorY = rule.y + rule.height;
		addSeparator(0xdddddd);
	}

	/**
	 * The caption is indented by two spaces and drawn under link id 255 on its own line.
	 */
	public final void addCaption(String caption, String title) {
		ImageHolder link = new ImageHolder(null, title, false, false);
		linkId = 255;
		flags = 1;
		layoutText(Notifier.concat("  ", caption), null, link);
		clearLinkId();
		newLine(baseFont.getHeight());
		addBlock(link);
	}

	public final void clearLinkId() {
		linkId = -1;
	}
}
