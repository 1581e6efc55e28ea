/*
 * A form item that shows image entries either as a checkbox list or as one scaled preview at a
 * time. A non-null imageTable given to the constructor selects list mode with every entry
 * preselected; otherwise the item starts in preview mode with an empty list that addItem fills.
 * selectedIndex is 1-based and is moved by traversal, key and pointer events. In preview mode each
 * move starts a thread running run(), which opens the entry's file, scales a preview and a cached
 * thumbnail through scaleImage and repaints. The `selected` flags run parallel to `items` and are
 * read by getSelectedIndices and getSelectedItems. The flags loading, previewReady and idle tell
 * paint which state to draw.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhotoListItem extends CustomItem implements Runnable {
	public int itemWidth;
	private int itemHeight;
	private Image checkedIcon = null;
	private Image uncheckedIcon = null;
	private int labelX;
	/**
	 * Vertical pitch of list rows, the thumbnail height plus 5, shared by paint and
	 * pointerPressed.
	 */
	private int rowHeight;
	private int selectedIndex; // under 'list mode' this is the real index, otherwise it is the page number
	private Vector items = new Vector(); // ImageEntry elements
	/**
	 * Set only in getPrefContentHeight, so it stays 0 until the framework asks for the preferred
	 * height.
	 */
	private int visibleRows;
	/**
	 * 1-based screen row of the last tap.
	 */
	private int pressedRow = 0;
	private boolean pointerActive = false;
	/**
	 * Index of the entry drawn in the first visible row, recomputed on each tap.
	 */
	private int scrollOffset = 0;

	private FileConnection currentFile = null;
	/**
	 * One flag per entry at the same index as `items`; the length is fixed at construction to
	 * `count`.
	 */
	private boolean[] selected;
	private String currentPath = "";
	private Image placeholderImage;
	public Image preview = null;
	/**
	 * True once run() has produced a preview for the current selectedIndex; each move clears it so
	 * paint stops drawing the old preview.
	 */
	private boolean previewReady = false;
	/**
	 * Taps start a load only when this is nonzero and selectedIndex exceeds it.
	 */
	private int preloadLimit = 0;
	private Font counterFont = null;
	private Font labelFont;

	/**
	 * Mode selectors for scaleImage: thumbnail mode fixes the height, preview mode fits the item
	 * box.
	 */
	public static int thumbnailMode = 0;
	public static int previewMode = 1;

	private boolean listMode = false;
	private boolean traverseHorizontal;
	private boolean traverseVertical;
	/**
	 * Set while a load started by LEFT/RIGHT or a key release is pending; LEFT/RIGHT are ignored
	 * meanwhile.
	 */
	private boolean loading = false;

	/**
	 * False while a left or right key auto-repeats; paint then draws only the counter, and the
	 * release starts one load.
	 */
	private boolean idle = true;

	private int lastKey = 0;
	/**
	 * Lets keyRepeated act only on every sixth repeat event.
	 */
	private int repeatCount = 0;
	private Image addIcon;
	private Image removeIcon;
	private ImageEntry currentItem = null;
	/**
	 * Drawn when no preview is shown; becomes str_prev after an OutOfMemoryError and returns to
	 * str_wait once painted in the idle state.
	 */
	private String statusText = Localizer.getString("str_wait");

	/**
	 * count sets the length of `selected`. Images that fail to load are skipped and the field
	 * stays null.
	 */
	public PhotoListItem(int w, int h, int count, Vector imageTable) {
		super(null);

		itemWidth = w - 2;
		itemHeight = h - 10;
		selectedIndex = 1;

		selected = new boolean[count];
		if (imageTable != null) {
			items = imageTable;
			listMode = true;
			for (int i = 0; i < count; i++) {
				selected[i] = true;
			}
		}
		counterFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		try {
			placeholderImage = Image.createImage("/imageicon.png");
		} catch (Exception ex) {
		}
		labelX = AppController.thumbWidth + 12;
		rowHeight = AppController.thumbHeight + 5;
		try {
			checkedIcon = Image.createImage("/checked.png");
			uncheckedIcon = Image.createImage("/unchecked.png");
			addIcon = Image.createImage("/add-photo.png");
			removeIcon = Image.createImage("/remove-photo.png");
		} catch (Exception ex) {
		}
		// Read once; traverse acts only when both horizontal and vertical traversal are supported.
		final int traversals = getInteractionModes();
		traverseHorizontal = (traversals & TRAVERSE_HORIZONTAL) != 0;
		traverseVertical = (traversals & TRAVERSE_VERTICAL) != 0;
	}

	public final int getMinContentWidth() {
		return this.itemWidth;
	}

	public final int getMinContentHeight() {
		return this.itemHeight;
	}

	public final int getPrefContentWidth(int height) {
		return this.itemWidth;
	}

	/**
	 * Also computes visibleRows: the rows at a pitch of rowHeight + 2 that fit in itemHeight - 5,
	 * capped at the entry count. With itemHeight 300 and rowHeight 37 that is 295 / 39 = 7, or 4
	 * if only 4 entries exist.
	 */
	public final int getPrefContentHeight(int width) {
		try {
			visibleRows = (itemHeight - 5) / (rowHeight + 2);
			if (items.size() < visibleRows) {
				visibleRows = items.size();
			}

		} catch (Exception ex) {
		}
		return itemHeight;
	}

	public final void paint(Graphics g, int w, int h) {
		g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
		g.fillRect(1, 1, itemWidth, itemHeight);
		if (listMode) {
			if (items.size() <= 0) {
				return;
			}
			try {
				try {
					// After a tap the highlight follows pressedRow instead of selectedIndex.
					if (pointerActive) {
						g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
						g.fillRect(checkedIcon.getWidth() + labelX + 5,
								rowHeight * (pressedRow - 1) + 5 + 2,
								itemWidth - checkedIcon.getWidth() - labelX - 5,
								checkedIcon.getHeight());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Scrolled view: the window shows entries selectedIndex - visibleRows through
				// selectedIndex - 1, so the selected entry sits on the bottom row. With
				// visibleRows 5 and selectedIndex 8, entries 3 to 7 are drawn and entry 7 is
				// highlighted.
				if (selectedIndex > visibleRows) {
					try {
						int i = selectedIndex - visibleRows;
						g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
						if (!pointerActive) {
							g.fillRect(checkedIcon.getWidth() + labelX + 5 + 2 + 2,
									rowHeight * (visibleRows - 1) + 5 + 2,
									itemWidth - checkedIcon.getWidth() - 5 - 2 - 2,
									checkedIcon.getHeight());
						}
						for (int r = 1; r <= visibleRows; i++, r++) {
							if (!selected[i ]) {
								g.drawImage(uncheckedIcon, 5, rowHeight * (r - 1) + 5 + 5, Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(checkedIcon, 5, rowHeight * (r - 1) + 5 + 5, Graphics.TOP | Graphics.LEFT);
							}
							ImageEntry ie = (ImageEntry) items.elementAt(i);
							// Uses the decoded thumbnail once run() has cached one, else the
							// placeholder.
							Image displayIcon = ie.thumbnail;
							if (ie.image != null) {
								displayIcon = ie.image;
							}
							try {
								g.drawImage(displayIcon,
										5 + checkedIcon.getWidth() + 2,
										rowHeight * (r - 1) + 5 + 2,
										Graphics.TOP | Graphics.LEFT);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
							String label = ie.name;
							// Shows the text between the last '/' and the last '.', so
							// ".../pics/cat.jpg" is drawn as "cat".
							String displayName = label.substring(label.lastIndexOf('/') + 1, label.lastIndexOf('.'));
							g.drawString(displayName,
									checkedIcon.getWidth() + labelX + 6 + 2 + 2,
									rowHeight * (r - 1) + 5 + 2,
									Graphics.TOP | Graphics.LEFT);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// Unscrolled view: entries 0 to visibleRows - 1, with the row equal to
					// selectedIndex highlighted.
					try {
						g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
						for (int r = 1; r <= visibleRows; r++) {
							if (r <= items.size()) {
								if (r == selectedIndex) {
									if (!pointerActive) {
										g.fillRect(checkedIcon.getWidth() + 2 + labelX + 5 + 2,
												rowHeight * (r - 1) + 5 + 2,
												itemWidth - checkedIcon.getWidth() - labelX - 5 - 2 - 2,
												checkedIcon.getHeight());
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					for (int i = 0; i < visibleRows; i++) {
						if (i < items.size()) {
							try {
								g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
								if (selected[ i ]) {
									g.drawImage(checkedIcon, 5, rowHeight * i + 5 + 5, Graphics.TOP | Graphics.LEFT);
								} else {
									g.drawImage(uncheckedIcon, 5, rowHeight * i + 5 + 5, Graphics.TOP | Graphics.LEFT);
								}
								ImageEntry ie = (ImageEntry) items.elementAt(i);
								Image displayIcon = ie.thumbnail;
								if (ie.image != null) {
									displayIcon = ie.image;
								}
								try {
									g.drawImage(displayIcon,
											5 + checkedIcon.getWidth() + 2,
											rowHeight * i + 5 + 2,
											Graphics.TOP | Graphics.LEFT);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
								String label = ie.name;
								String displayName = label.substring(label.lastIndexOf('/') + 1, label.lastIndexOf('.'));
								g.drawString(displayName,
										checkedIcon.getWidth() + labelX + 6 + 2 + 2,
										rowHeight * i + 5 + 2,
										Graphics.TOP | Graphics.LEFT);
							} catch (Exception ex) {
							}
						}
					}
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
			} catch (IllegalArgumentException ex) {
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			g.setColor(125, 125, 125);
			g.fillRoundRect(5, 5, itemWidth - 10, itemHeight - 2, 5, 5);
			// The preview is drawn only when it belongs to the current index and no key is being
			// held.
			if (previewReady && idle) {
				if (preview == null) {
					g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
					g.drawString(statusText, itemWidth / 2 - 40, itemHeight / 2, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(255, 255, 255);
					g.fillRoundRect(itemWidth / 2 - addIcon.getWidth() / 2 - 2, preview.getHeight() + 27, 20, 20, 10, 10);
					g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
					g.setFont(counterFont);
					g.drawString(selectedIndex + "/" + items.size(), itemWidth / 2 - 20, 6, Graphics.TOP | Graphics.LEFT);
					if (selectedIndex > 1 && items.size() > 0) {
						g.drawString("<<", itemWidth / 2 - 70, preview.getHeight() + 27, Graphics.TOP | Graphics.LEFT);
					}
					// Shows ">>" only when an entry exists after the current one; with 3 entries
					// and selectedIndex 3, 2 < 2 fails.
					if (selectedIndex - 1 < items.size() - 1 && items.size() > 0) {
						g.drawString(">>", itemWidth / 2 - 80 + 140, preview.getHeight() + 27, Graphics.TOP | Graphics.LEFT);
					}
					g.drawImage(preview, 25, 25, Graphics.TOP | Graphics.LEFT);
					g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
					// Entries already uploaded show the checked icon instead of the
					// add/remove toggle; others show remove when checked and add when not.
					if (!currentItem.uploaded) {
						if (selected[selectedIndex - 1]) {
							g.setFont(labelFont);
							g.drawImage(removeIcon, itemWidth / 2 - removeIcon.getWidth() / 2, preview.getHeight() + 29,
									Graphics.TOP | Graphics.LEFT);
						} else {
							g.setFont(labelFont);
							g.drawImage(addIcon, itemWidth / 2 - addIcon.getWidth() / 2, preview.getHeight() + 29,
									Graphics.TOP | Graphics.LEFT);
						}
					} else {
						g.drawImage(checkedIcon, itemWidth / 2 - addIcon.getWidth() / 2, preview.getHeight() + 29,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				// A key is held, so only the position counter is drawn while the index moves.
				if (!idle) {
					g.setColor(255, 255, 255);
					g.setFont(counterFont);
					g.drawString(selectedIndex + "/" + items.size(), itemWidth / 2 - 20, 6, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
					if (statusText.equals(Localizer.getString("str_prev"))) {
						g.drawString(statusText, itemWidth / 2 - 80, itemHeight / 2, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(statusText, itemWidth / 2 - 40, itemHeight / 2, Graphics.TOP | Graphics.LEFT);
					}
					// Reset after painting, so the out-of-memory message shows only once.
					statusText = Localizer.getString("str_wait");
				}
			}
		}
	}

	/**
	 * Always returns true, which under the CustomItem contract keeps focus inside this item. UP
	 * and DOWN move only in list mode; LEFT and RIGHT move only in preview mode and start a loader
	 * thread.
	 */
	public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRegion) {
		if (traverseHorizontal && traverseVertical) {
			// Key navigation drops the tap highlight so the highlight follows selectedIndex again.
			pointerActive = false;
			try {
				switch (dir) {
					case Canvas.UP: {
						if (listMode) {
							if (selectedIndex > 1) {
								selectedIndex--;
								previewReady = false;
							}
							repaint();
						}
						break;
					}
					case Canvas.LEFT: {
						if (!listMode && !loading) {
							if (selectedIndex > 1) {
								selectedIndex--;
								previewReady = false;
								loading = true;
								new Thread(this).start();
							}
						}
						repaint();
						break;
					}
					case Canvas.RIGHT: {
						if (!listMode && !loading) {
							if (selectedIndex < items.size()) {
								selectedIndex++;
								previewReady = false;
								loading = true;
								new Thread(this).start();
							}
						}
						repaint();
						break;
					}
					case Canvas.DOWN: {
						if (listMode) {
							if (selectedIndex < items.size()) {
								selectedIndex++;
							}
							repaint();
						}
						break;
					}
					default: {
						break;
					}
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				ex.printStackTrace();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Key -5 toggles the flag of the entry at selectedIndex in either mode.
	 */
	public final void keyPressed(int keyCode) {
		try {
			// device select key code
			if (keyCode == -5) {
				if (selected[selectedIndex - 1] == true) {
					selected[selectedIndex - 1] = false;
				} else if (selected[selectedIndex - 1] == false) {
					selected[selectedIndex - 1] = true;
				}
				repaint();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void pointerPressed(int x, int y) {
		// Only list mode draws rows to hit; in preview mode a tap does nothing.
		if (!listMode) {
			return;
		}
		pointerActive = true;
		try {
			// Same window rule as paint: the offset is 0 until selectedIndex passes visibleRows.
			if (selectedIndex <= visibleRows) {
				scrollOffset = 0;
			}  else  {
				scrollOffset = selectedIndex - visibleRows;
			}
			for (int i = 0; i < visibleRows; i++) {
				// Rows are hit-tested at the drawn rowHeight pitch from y = 5, so with rowHeight 37 y = 50 gives row 2. A tap
				// outside every row keeps the previous pressedRow.
				if (y > 5 + rowHeight * i && y < 5 + rowHeight * (i + 1)) {
					pressedRow = i + 1;
				}
			}
			// The entry toggled is scrollOffset + pressedRow - 1. With visibleRows 5,
			// selectedIndex 8 and a tap in row 2, that is 3 + 2 - 1 = 4.
			if (selected[ scrollOffset + pressedRow - 1 ] == true) {
				selected[ scrollOffset + pressedRow - 1 ] = false;
			} else {
				selected[ scrollOffset + pressedRow - 1 ] = true;
			}
			if (pressedRow <= items.size()) {
				if (scrollOffset == 0) {
					selectedIndex = pressedRow;
					if (preloadLimit != 0) {
						if (selectedIndex > preloadLimit) {
							new Thread(this).start();
						}
					}
				} else {
					// Maps the tapped row back to a 1-based index; in the example above, 8 - 5 + 2
					// = 5, which is entry 4.
					selectedIndex = selectedIndex - visibleRows + pressedRow;
					if (preloadLimit != 0) {
						if (selectedIndex > preloadLimit) {
							new Thread(this).start();
						}
					}
					pointerActive = false;
				}
			} else {
				// A tap below the last entry moves the row highlight back to selectedIndex.
				pressedRow = selectedIndex;
			}
			repaint();
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Right (-4) and left (-3) repeats move the preview index without loading; lastKey records the
	 * key so that releasing it starts one load. In list mode only idle and lastKey change.
	 */
	public final void keyRepeated(int keyCode) {
		if (repeatCount < 5) {
			repeatCount++;
			return;
		} else {
			repeatCount = 0;
		}
		// device right key code
		if (keyCode == -4) {
			idle = false;
			lastKey = keyCode;
			if (!listMode) {
				if (selectedIndex < items.size()) {
					selectedIndex++;
					previewReady = false;
					idle = false;
				}
			}
		}
		// device left key code
		if (keyCode == -3) {
			idle = false;
			lastKey = keyCode;
			if (!listMode) {
				if (selectedIndex > 1) {
					selectedIndex--;
					previewReady = false;
					idle = false;
				}
			}
		}
		repaint();
	}

	/**
	 * Releasing the repeated key starts one load for wherever selectedIndex ended up.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode == lastKey) {
			idle = true;
			loading = true;
			lastKey = 0;
			new Thread(this).start();
			repaint();
		}
	}

	public final void clearItems() {
		if (items != null) {
			items.removeAllElements();
		}
	}

	/**
	 * The entry keeps the placeholder thumbnail until run() decodes its file; `uploaded` copies
	 * info.active. The notify wakes any thread waiting on `items`.
	 */
	public final void addItem(BuddyInfo info, boolean selectMe) {
		ImageEntry ie = new ImageEntry();
		ie.name = info.label;
		ie.thumbnail = this.placeholderImage;
		ie.uploaded = info.active;
		ie.image = null;
		synchronized (items) {
			items.addElement(ie);
			items.notify();
		}
		selected[items.size() - 1] = selectMe;
	}

	public final void refresh() {
		repaint();
	}

	/**
	 * Counts first, then fills an array of that size with the selected indexes; flags {true,
	 * false, true} give [0, 2]. Returns null, not an empty array, when nothing is selected.
	 */
	public final int[] getSelectedIndices() {
		int selectedCount = 0;
		try {
			for (int i = 0; i < items.size(); i++) {
				if (selected[i]) {
					selectedCount++;
				}
			}
		} catch (Exception ex) {}
		if (selectedCount == 0) {
			return null;
		} else {
			int[] list = new int[selectedCount];
			int next = 0;
			for (int i = 0; i < items.size(); i++) {
				if (next < selectedCount) {
					if (selected[i] == true) {
						list[next++] = i;
					}
				} else {
					break;
				}
			}
			return list;
		}
	}

	/**
	 * Unlike getSelectedIndices, this returns an empty Vector when nothing is selected.
	 */
	public final Vector getSelectedItems() {
		Vector list = new Vector();
		for (int i = 0; i < items.size(); i++) {
			if (selected[i] == true) {
				list.addElement(items.elementAt( i ));
			}
		}
		return list;
	}

	/**
	 * Synchronized, so loader threads run one at a time. Each thread reads selectedIndex when it
	 * gets the lock, not when it was started.
	 */
	public final synchronized void run(){
		try {
			int i = this.selectedIndex - 1;
			if (i < 0 || i > items.size() - 1) {
				return;
			}
			ImageEntry ie;
			synchronized (items) {
				ie = (ImageEntry) items.elementAt( i );
				currentItem = ie;
				items.notify();
			}
			try {
				// The entry name is used directly as the Connector URL.
				currentPath = ie.name;
				currentFile = (FileConnection) Connector.open(currentPath);
				InputStream is = currentFile.openInputStream();
				Image image = null;
				try {
					if (currentPath != null) {
						image = Image.createImage(is);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					is.close();
					currentFile.close();
					loading = false;
				}
				// The preview is published and repainted before the thumbnail is scaled, so the
				// preview appears first.
				if (image != null) {
					preview = scaleImage(image, previewMode);
					previewReady = true;
					loading = false;
					repaint();
					// A thumbnail is built only once per entry and then reused by list painting.
					if (ie.image == null) {
						ie.image = scaleImage(image, thumbnailMode);
					}
					is.close();
					currentFile.close();
					synchronized (items) {
						items.setElementAt(ie, i);
						items.notify();
					}
				}
			} catch (Exception ex) {
				loading = false;
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError ex)  {
			statusText = Localizer.getString("str_prev");
			loading = false;
		}
	}

	/**
	 * Nearest-neighbour scaling that copies one pixel per clipped draw. Thumbnail mode fixes the
	 * height at thumbHeight and keeps the aspect ratio; preview mode fills a fixed itemWidth - 50
	 * by itemHeight - 60 box without keeping it. Returns null on any failure.
	 */
	private Image scaleImage(Image source, int mode) {
		Image image = null;
		int w, h;
		try {
			int sourceWidth = source.getWidth();
			int sourceHeight = source.getHeight();
			if (mode == thumbnailMode) {
				w = -1;
				h = AppController.thumbHeight;
			} else {
				w = itemWidth - 50;
				h = itemHeight - 60;
			}
			if (w == -1) {
				// A 640x480 source with thumbHeight 32 gives w = 32 * 640 / 480 = 42.
				w = h * sourceWidth / sourceHeight;
			}
			Image scaled = Image.createImage(w, h);
			Graphics gc = scaled.getGraphics();
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					// Clipping to one pixel and offsetting the source by j - j*sourceWidth/w copies
					// source column j*sourceWidth/w into column j. With sourceWidth 640, w 42 and j
					// 21, column 320 lands at 21 (dx -299).
					gc.setClip(j, i, 1, 1);
					int dx = j - (j * sourceWidth) / w;
					int dy = i - (i * sourceHeight) / h;
					gc.drawImage(source, dx, dy, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Returns an immutable copy of the mutable buffer.
			image = Image.createImage(scaled);
		} catch (Exception ex) {
		} catch (OutOfMemoryError ex) {
			statusText = Localizer.getString("str_prev");
			repaint();
		}
		return image;
	}
}
