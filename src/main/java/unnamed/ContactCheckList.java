/*
 * Shows a scrollable list of checkbox rows for picking message recipients inside an LCDUI form and
 * reports which ones are ticked. The first constructor lays buddy contacts, extra contacts, SMS
 * entries and MMS entries end to end in one items vector, with a parallel checked array, and the
 * boundaries buddyCount, contactEnd and extraEnd tell the four ranges apart. The second
 * constructor takes a ready list and makes the control ignore keys. getPrefContentHeight sets
 * visibleRows, which paint and pointerPressed rely on to lay out and hit-test rows. Key traversal
 * moves the 1-based selectedIndex, the select key and taps toggle entries, and getCheckedContacts
 * and getCheckedExtras read the ticks back out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactCheckList extends CustomItem {
	private BuddyListScreen controller;
	/**
	 * Reported as both minimum and preferred content width; the constructors set it to the label
	 * width minus 2.
	 */
	public int contentWidth;

	private Image checkedIcon = null;
	/**
	 * Set only by the second constructor; keyPressed ignores every key while it is true.
	 */
	private boolean readOnly = false;
	/**
	 * Rows drawn at once, computed in getPrefContentHeight; it stays 0 until that method has run,
	 * so paint draws no item rows and pointerPressed finds no hit before then.
	 */
	private int visibleRows;
	private Image onIcon = null;
	private Image offIcon = null;
	private Image uncheckedIcon = null;
	private Image smsIcon;
	private Image mmsIcon;
	/**
	 * One-based row inside the visible window where the pointer last landed, 0 after a tap on no row.
	 */
	private int pressedRow;
	/**
	 * 1-based position of the keyboard selection, so the selected entry is
	 * items.elementAt(selectedIndex - 1) and its tick is checked[selectedIndex - 1].
	 */
	private int selectedIndex;
	/**
	 * 0-based index of the item shown in the top row, recomputed on each tap from selectedIndex
	 * and visibleRows.
	 */
	private int scrollOffset;
	/**
	 * True after a tap that hit a row; paint then highlights pressedRow instead of the keyboard
	 * selection, and traverse clears it.
	 */
	private boolean pointerActive;
	/**
	 * Parallel to items: checked[n] holds the tick of items.elementAt(n).
	 */
	private boolean[] checked;
	private Vector items;
	private Vector smsItems;
	private Vector mmsItems;
	/**
	 * Items before buddyCount are buddy contacts; items from buddyCount up to contactEnd are the
	 * extra contacts.
	 */
	private int buddyCount;
	private int contactEnd;
	/**
	 * Items from contactEnd up to extraEnd are SMS entries and items from extraEnd on are MMS
	 * entries; the read-only constructor sets contactEnd to 0 so every row starts in the SMS
	 * range.
	 */
	private int extraEnd;
	/**
	 * Label height minus 10; returned as minimum and preferred height and divided by the checkbox
	 * height to get visibleRows.
	 */
	private int contentHeight;
	/**
	 * When true, buddy rows in the unscrolled view and all rows in the scrolled view are drawn
	 * without the left icon; checkbox and text keep their places.
	 */
	private boolean compact;
	/**
	 * Last item paint could cast to ImContact; when a later cast fails the field keeps that
	 * earlier contact.
	 */
	private ImContact currentContact;
	
	private Image yahooOnlineIcon = null;
	private Image yahooOfflineIcon = null;
	private Image msnOnlineIcon = null;	
	private Image aolOnlineIcon = null;
	private Image aolOfflineIcon = null;
	private Image msnOfflineIcon = null;

	/**
	 * Builds the list from separate contact, extra, SMS and MMS vectors, ticking contacts whose
	 * address matches one in selected and ticking every SMS and MMS entry.
	 */
	public ContactCheckList(BuddyListScreen controller, int labelWidth, int labelHeight, Vector contacts,
			Vector extras, Vector sms, Vector mms, ImContact[] selected, String label, boolean compact) {
		super(null);
		
		this.controller = controller;
		this.pressedRow = 0;
		this.items = new Vector();
		this.smsItems = new Vector();
		this.mmsItems = new Vector();
		this.buddyCount = 0;
		this.contactEnd = 0;
		this.pointerActive = false;
		this.scrollOffset = 0;
		this.compact = true;
		this.currentContact = null;
		contentWidth = labelWidth - 2;
		contentHeight = labelHeight - 10;
		selectedIndex = 1;
		int smsCount = 0;
		int mmsCount = 0;
		if(sms != null) smsCount = sms.size();
		if(mms != null) mmsCount = mms.size();
		// Sized from the raw counts, so null SMS entries, which are skipped below, leave unused
		// slots at the end of checked.
		checked = new boolean[contacts.size() + extras.size()  + smsCount + mmsCount];
		
		for(int p = 0; p < smsCount; p++) {
			if(sms.elementAt(p) != null)
				smsItems.addElement(sms.elementAt(p));
		}
		
		// The caller's MMS vector is used as is, replacing the empty one made above; it may be
		// null, which the check further down allows for.
		mmsItems = mms;
		
		this.compact = compact;
		
		try {
			initIcons();
			
			try{
				yahooOnlineIcon = Image.createImage("/Yahoo-online.png");
				yahooOfflineIcon = Image.createImage("/Yahoo-offline.png");
				msnOnlineIcon = Image.createImage("/MSN-online.png");
				aolOnlineIcon = Image.createImage("/AOL-online.png");
				aolOfflineIcon = Image.createImage("/AOL-offline.png");
				msnOfflineIcon = Image.createImage("/MSN-offline.png");
			} catch( Exception ee ){ 
				// If any service icon fails to load, the online icons of all three services fall
				// back to onIcon and the Yahoo offline icon to offIcon; the MSN and AOL offline
				// icons keep whatever was loaded before the failure.
				yahooOnlineIcon = onIcon;
				msnOnlineIcon = onIcon;
				aolOnlineIcon = onIcon;
				yahooOfflineIcon = offIcon;	
			}
			
			try {
				// k walks checked in step with items, so buddies take the first slots and extras
				// follow straight after.
				int k = 0;
				for (int i = 0; i < contacts.size(); i++) {
					ImContact imc = (ImContact) contacts.elementAt(i);
					String address = imc.getAddress();
					items.addElement(imc);
					boolean isChecked = false;
					// Addresses match ignoring case; a selected entry with a null address ends the
					// search for this contact, so entries after it are not compared.
					for (int j = 0; j < selected.length; j++) {
						ImContact contact;
						if ((contact = selected[j]) != null) {
							String checkedAddress;
							if((checkedAddress = contact.getAddress()) == null) 
								break;

							if (checkedAddress.equalsIgnoreCase(address)) {
								isChecked = true;
								break;
							}
						}
					}
					checked[k++] = isChecked;
				}
				buddyCount = contacts.size();


				for (int i = 0; i < extras.size(); i++) {
					ImContact imc = (ImContact) extras.elementAt(i);
					String address = imc.getAddress();
					items.addElement(imc);
					boolean isChecked = false;
					for (int j = 0; j < selected.length; j++) {
						ImContact contact;
						if ((contact = selected[j]) != null) {
							String checkedAddress;
							if((checkedAddress = contact.getAddress()) == null) 
								break;
                    
							if (checkedAddress.equalsIgnoreCase(address)) {
								isChecked = true;
								break;
							}
						}
					}
					checked[k++] = isChecked;
				}
				contactEnd = contacts.size() + extras.size();
                
				if(smsItems!=null){
					if(smsItems.size()>0){
						for(int l = 0; l< smsItems.size(); l++)	items.addElement(smsItems.elementAt(l));
						// Runs from contactEnd up to the new items size, which covers exactly the
						// SMS entries just appended.
						for(int n = contactEnd; n < items.size(); n++) checked[n] = true;// default to sending to all sms funbuddies
					}
				}
				
				// Uses the filtered SMS count: e.g. 4 contacts, 2 extras and 3 SMS entries give
				// contactEnd 6 and extraEnd 9.
				extraEnd = contactEnd + smsItems.size();
				
				if(mmsItems != null) {
					if(mmsItems.size()>0){
						for(int m = 0; m < mms.size(); m++) items.addElement(mms.elementAt(m));
						for(int o = extraEnd; o < items.size(); o++) checked[o] = true;// default to sending to all mms funbuddies
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds a list from a ready items vector, ticking each item whose text matches one in
	 * checkedItems; SMS texts are copied separately and keys are ignored.
	 */
	public ContactCheckList(BuddyListScreen controller, int labelWidth, int labelHeight, Vector items,
			Vector smsItems, Vector checkedItems, String label, boolean compact) {
		super(null);
		this.controller = controller;
		this.pressedRow = 0;
		this.items = new Vector();
		this.smsItems = new Vector();
		this.mmsItems = new Vector();
		this.buddyCount = 0;
		this.contactEnd = 0;
		this.pointerActive = false;
		this.scrollOffset = 0;
		this.compact = true;
		this.currentContact = null;
		
		contentWidth = labelWidth - 2;
		contentHeight = labelHeight - 10;
		selectedIndex = 1;
		checked = new boolean[items.size()];
		// The caller's vector becomes items directly, replacing the empty one created above.
		this.items = items;
		
		this.compact = compact;
		
		initIcons();
		try {
			
			if(this.smsItems.size()>0) this.smsItems.removeAllElements();
			
			for(int i = 0; i < smsItems.size(); i++)  {
				if(smsItems.elementAt(i) != null)  {
					// Copies SMS entries that are non-null and pass the text checks; paint and
					// getCheckedExtras read SMS text from this copy by position.
					if(smsItems.elementAt(i).toString() != null && smsItems.elementAt(i).toString() != ""){
						this.smsItems.addElement(smsItems.elementAt(i));
					}
				}
			}
			
			try {
				for(int i = 0; i < items.size(); i++) {
					for(int j = 0; j< checkedItems.size(); j++) {
						if(items.elementAt(i) != null) {
							if(items.elementAt(i).toString() != null && items.elementAt(i).toString() != ""){
								// Matching is by toString ignoring case, so an item is ticked if
								// any checkedItems entry has the same text; several matches just
								// leave it ticked.
								if(items.elementAt(i).toString().equalsIgnoreCase(checkedItems.elementAt(j).toString())) checked[i] = true;
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// With buddyCount and contactEnd 0, paint draws rows below extraEnd as SMS rows
				// taking text from smsItems at the same index, and later rows as MMS rows from the
				// empty mmsItems.
				buddyCount = 0;
				contactEnd = 0;
				extraEnd = smsItems.size();
				readOnly = true;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getMinContentWidth() {
		return contentWidth;
	}

	public final int getMinContentHeight() {
		return contentHeight;
	}

	public final int getPrefContentWidth(int height) {
		return contentWidth;
	}

	public final int getPrefContentHeight(int width) {
		
		try {
			// E.g. contentHeight 150 and a 16-pixel checkbox icon give 9 rows, cut to 5 when only
			// 5 items exist; if checkedIcon failed to load, the exception is caught and
			// visibleRows keeps its old value.
			this.visibleRows = contentHeight / this.checkedIcon.getHeight();
			if(this.items.size() < this.visibleRows) this.visibleRows = this.items.size();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return contentHeight;
	}

	/**
	 * Fills the background, then draws visibleRows rows; each row has an optional status, SMS or
	 * MMS icon at x 5, a checkbox after onIcon's width and the text after both, at y equal to row
	 * height times row number plus 5.
	 */
	public final void paint(Graphics g, int w, int h) {
		
		// draw the background for the label
		g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
		g.fillRect(1, 1, contentWidth, contentHeight);
		
		if(this.items.size() > 0 ) {
		
				try {
					// highlight the row picked with the pointer and redraw its checkbox
					try {
						// In compact mode the pointer highlight starts at x 5, so it also covers
						// the icon column.
						if (this.pointerActive) {
							int row = this.pressedRow;
							g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
							if (!this.compact)
								g.fillRect(checkedIcon.getWidth() + onIcon.getWidth() + 5, checkedIcon.getHeight() * (row - 1) + 5, contentWidth - checkedIcon.getWidth() - 5, checkedIcon.getHeight());
							else
								g.fillRect(5, checkedIcon.getHeight() * (row - 1) + 5, contentWidth - 5, checkedIcon.getHeight());
							// The checkbox is drawn again on top of the fresh highlight, which
							// would otherwise cover it.
							if (row < checked.length) {
								if (checked[row - 1])
									g.drawImage(checkedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * (row - 1) + 5, Graphics.TOP | Graphics.LEFT);
								else
									g.drawImage(uncheckedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * (row - 1) + 5, Graphics.TOP | Graphics.LEFT);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// the user is on items equal in number to visibleRows or choosing a lower number
					if(this.selectedIndex <= this.visibleRows) {
						try {
							// highlight the background of the row the user is on
							g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);

							// The keyboard highlight is skipped while pointerActive so only the
							// tapped row is lit.
							for (int i = 1; i <= visibleRows; i++) {
								if (i <= this.items.size()) {
									// if the index is hovering over this item right
									// now then fill in the background
									if (i == selectedIndex) {
										if (!this.pointerActive)
											g.fillRect(checkedIcon.getWidth()
													+ onIcon.getWidth() + 5,
													checkedIcon.getHeight()
															* (i - 1) + 5,
													contentWidth
															- checkedIcon
																	.getWidth()
															- 5,
													checkedIcon.getHeight());
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						int k = 0;
						boolean isPhoneNumber = false;
						String phoneNumber = "";
						// Rows map straight to items 0 through visibleRows - 1, with k as the
						// screen row.
						for(int i = 0; i < visibleRows; i++) {
							// items that are not contacts are shown as plain text
							try {
								// Items that are not ImContact throw ClassCastException and are
								// drawn from their toString; isPhoneNumber is not reset, so it
								// stays true for the remaining rows of this paint.
								this.currentContact = (ImContact) items.elementAt(i);
							} catch (ClassCastException e) {
								isPhoneNumber = true;
								phoneNumber = items.elementAt(i).toString();
							}
							
							// Buddy rows; the status icon appears only when not compact.
							if(i < buddyCount) {
								try {
									g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
									if(!this.compact) g.drawImage(iconFor(currentContact), 5, onIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
									// then draw the checkbox
									if(i < checked.length) {
										if( !checked[i] ) 
											g.drawImage(uncheckedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
										else if( checked[i] ) 
											g.drawImage(checkedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
									}
									g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
									if(isPhoneNumber == false )
										g.drawString(this.currentContact.getDisplayName(), checkedIcon.getWidth()+ onIcon.getWidth() + 6 , checkedIcon.getHeight() * k +  5, Graphics.TOP | Graphics.LEFT);
									else g.drawString(phoneNumber, checkedIcon.getWidth()+ onIcon.getWidth() + 6 , checkedIcon.getHeight() * k +  5, Graphics.TOP | Graphics.LEFT);
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else if(contactEnd > 0) {
								// Extra contacts always get a status icon here, even in compact
								// mode.
								try {
									if(i < contactEnd) {
										try {
											g.drawImage(iconFor(currentContact), 5, onIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
											g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
											if(i < checked.length) {
												if( !checked[i] ) 
													g.drawImage(uncheckedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
												else if( checked[i] ) 
													g.drawImage(checkedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
											}
											
											g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
											if(isPhoneNumber == false )
												g.drawString(this.currentContact.getDisplayName(), checkedIcon.getWidth()+ onIcon.getWidth() + 6 , checkedIcon.getHeight() * k +  5, Graphics.TOP | Graphics.LEFT);
											else g.drawString(phoneNumber, checkedIcon.getWidth()+ onIcon.getWidth() + 6 , checkedIcon.getHeight() * k +  5, Graphics.TOP | Graphics.LEFT);
											
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										try {
											// SMS text comes from smsItems at i - contactEnd: e.g.
											// row 7 with contactEnd 6 shows smsItems entry 1.
											if(i < extraEnd) {
												try {
													if(i < checked.length) {
														g.drawImage(this.smsIcon, 5, checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
														if( !checked[i] ) 
															g.drawImage(uncheckedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
														else if( checked[i] ) 
															g.drawImage(checkedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
													}

												} catch (Exception e) {
													e.printStackTrace();
												}
												try {
													g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
													g.drawString(this.smsItems.elementAt(i - contactEnd).toString(), checkedIcon.getWidth()+ onIcon.getWidth() + 6, checkedIcon.getHeight() * k +  5, Graphics.TOP | Graphics.LEFT);
													
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											else {
												try {
													if(i < checked.length) {
														g.drawImage(this.mmsIcon, 5, checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
														if( !checked[i] ) 
															g.drawImage(uncheckedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
														else if( checked[i] ) 
															g.drawImage(checkedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
													}

												} catch (Exception e) {
													e.printStackTrace();
												}
												try {
													g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
													// MMS rows index mmsItems from extraEnd, so row
													// extraEnd shows the first MMS entry.
													g.drawString(this.mmsItems.elementAt(i - extraEnd).toString(), checkedIcon.getWidth()+ onIcon.getWidth() + 6, checkedIcon.getHeight() * k +  5, Graphics.TOP | Graphics.LEFT);
													
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										
										} catch (Exception e) {
											e.printStackTrace();
										}
										
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Reached when contactEnd is 0, as in the read-only list, so rows
								// start directly with SMS entries.
								try {
									if(i < extraEnd) {
										if(i < checked.length) {
											g.drawImage(this.smsIcon, 5, checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
											if( !checked[i] ) 
												g.drawImage(uncheckedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
											else if( checked[i] ) 
												g.drawImage(checkedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
										}
										g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
										g.drawString(this.smsItems.elementAt(i - contactEnd).toString(), checkedIcon.getWidth()+ onIcon.getWidth() + 6, checkedIcon.getHeight() * k +  5, Graphics.TOP | Graphics.LEFT);
									}
									else {
										if(i < checked.length) {
											g.drawImage(this.mmsIcon, 5, checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
											if( !checked[i] ) 
												g.drawImage(uncheckedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
											else if( checked[i] ) 
												g.drawImage(checkedIcon, 5 + onIcon.getWidth(), checkedIcon.getHeight() * k + 5, Graphics.TOP | Graphics.LEFT);
										}
										g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
										g.drawString(this.mmsItems.elementAt(i - extraEnd).toString(), checkedIcon.getWidth()+ onIcon.getWidth() + 6, checkedIcon.getHeight() * k +  5, Graphics.TOP | Graphics.LEFT);
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							k++;
						} // end for loop
						
					} else {
					
					/*-------------------------------------------------------------------------
					 * otherwise the drawing is shifted so that the selected row stays the last visible one
					 * ------------------------------------------------------------------------*/
					
						try {
							// First item drawn, chosen so the selected item lands on the bottom
							// row: e.g. visibleRows 5 and selectedIndex 8 give j 3 and show items
							// 3 to 7.
							int j = selectedIndex - this.visibleRows;
							
							boolean isPhoneNumber = false;
							String phoneNumber = "";
							
							// render the background for the row currently selected
							
							g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
							// The selected item is always the last visible row in this view, so
							// the highlight goes there.
							if (!this.pointerActive)
								g.fillRect(checkedIcon.getWidth() + onIcon.getWidth() + 5, checkedIcon.getHeight() * (this.visibleRows - 1) + 5, contentWidth - checkedIcon.getWidth() - 5, checkedIcon.getHeight());
				
							for(int i = 1; i <= this.visibleRows; i++) {
								
								try {
									this.currentContact = (ImContact) items.elementAt(j);
								} catch (ClassCastException e) {
									isPhoneNumber = true;
									phoneNumber = this.items.elementAt(j).toString();
								}
								
								
								// In this view every row from contactEnd on, MMS entries included,
								// gets the SMS icon.
								if(!this.compact) {
									if(j < buddyCount) {
										
										g.drawImage(iconFor(currentContact), 5, onIcon.getHeight() * (i-1) + 5, Graphics.TOP | Graphics.LEFT);
										
									}
									else if(j < contactEnd) {
										
										g.drawImage(iconFor(currentContact), 5, onIcon.getHeight() * (i-1) + 5, Graphics.TOP | Graphics.LEFT);
										
									}
									else {
										
										g.drawImage(this.smsIcon, 5, onIcon.getHeight() * (i-1) + 5, Graphics.TOP | Graphics.LEFT);
										
									}
								}
								
								g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
								if (j < checked.length) {
									if (!checked[j])
										g.drawImage(uncheckedIcon, 5
												+ onIcon.getWidth(),
												checkedIcon.getHeight()
														* (i - 1) + 5, Graphics.TOP | Graphics.LEFT);
									else if (checked[j])
										g.drawImage(checkedIcon, 5
												+ onIcon.getWidth(),
												checkedIcon.getHeight()
														* (i - 1) + 5, Graphics.TOP | Graphics.LEFT);
								}
								
								
								if (isPhoneNumber == false)
									g
											.drawString(
													this.currentContact
															.getDisplayName()
															.toString(),
													checkedIcon.getWidth()
															+ onIcon.getWidth()
															+ 6,
													checkedIcon.getHeight()
															* (i - 1) + 5, Graphics.TOP | Graphics.LEFT);
								else
									g.drawString(phoneNumber,
											checkedIcon.getWidth()
													+ onIcon.getWidth() + 6,
											checkedIcon.getHeight() * (i - 1) + 5,
											Graphics.TOP | Graphics.LEFT);
								
								j++;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					
				} catch (IllegalArgumentException e) {
					
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Moves the selection one row per UP or DOWN; returning false at either end lets the form move
	 * focus out of the list, while any other direction returns true and keeps focus without
	 * moving.
	 */
	public final boolean traverse(int dir, int viewportWidth,
			int viewportHeight, int[] visRect_inout) {
	
		// Back to keyboard mode, so paint shows the selection highlight rather than the tapped
		// row.
		pointerActive = false;
		try {
			switch (dir) {
			case Canvas.UP:
				if (selectedIndex > 1) {
					selectedIndex--;
					repaint();
					
					return true;
				}
				
				break;
			case Canvas.DOWN:
				// selectedIndex may reach items.size() because it is 1-based.
				if (selectedIndex < items.size()) {
					selectedIndex++;
				} else return false;
				repaint();
				return true;
			default:
				return true;
			}
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			// An index error makes the controller rebuild the buddy lists.
			controller.refreshBuddyLists();
			
			return true;
		} catch (IllegalArgumentException e) {
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			
			return true;
		}
		
	}

	/**
	 * Toggles the tick of the selected entry on the select key; the 1-based selectedIndex is
	 * shifted down by one to index checked.
	 */
	public final void keyPressed(int keyCode) {
		if(!this.readOnly) {
			try {
				// -5 is the select key code
				if (keyCode == -5) {
					if(checked[selectedIndex - 1]) checked[selectedIndex - 1] = false;
					else if(!checked[selectedIndex - 1]) checked[selectedIndex - 1] = true;
					repaint();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the text of each ticked SMS entry in list order, or null when none is ticked; MMS
	 * entries are not included.
	 */
	public final String[] getCheckedExtras() {
		String[] result;
		
		int i, j = 0;

		try {
			// A first pass counts ticks so the array is exactly sized: e.g. contactEnd 6 and
			// extraEnd 9 with items 6 and 8 ticked give length 2.
			for (i = contactEnd; i < extraEnd; i++) {
				if (checked[i] == true)
					j++;
			}
		} catch (Exception e) {

		}

		if (j == 0)
			return null;
		result = new String[j];

		try {
			j = 0;
			for (i = contactEnd; i < extraEnd; i++) {
				if (checked[i] == true) {
					// An entry that fails the text checks leaves its slot null, but j still
					// advances so later entries keep their places.
					if(this.smsItems.elementAt(i - contactEnd).toString() != null)
						if((this.smsItems.elementAt(i - contactEnd).toString() != "") && this.smsItems.elementAt(i - contactEnd).toString().length() > 0)
							result[j] = this.smsItems.elementAt(i - contactEnd).toString();
					j++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the ticked buddies and extras in list order; unlike getCheckedExtras it gives an
	 * empty array, not null, when none is ticked, and in the read-only list, where contactEnd is
	 * 0, it is always empty.
	 */
	public final ImContact[] getCheckedContacts() {

		ImContact[] result;
		int i, j;
		j = 0;

		try {
			for (i = 0; i < contactEnd; i++) {
				if (checked[i] == true)
					j++;
			}
		} catch (Exception e) {}
		
		result = new ImContact[j];

		try {
			j = 0;
			for (i = 0; i < contactEnd; i++) {
				if (checked[i] == true) {
					
					result[j] = (ImContact) items.elementAt(i);
					j++;
				}
			}
		} catch (Exception e) {

		}

		return result;
	}

	
	/**
	 * Maps a tap to a visible row, toggles that entry and moves the selection to it.
	 */
	public final void pointerPressed(int x, int y){
		this.pointerActive = true;
		try {
			
			// Computes the offset the same way paint does, so the tapped row maps to the item
			// shown there.
			if(this.selectedIndex <=this.visibleRows) {
				this.scrollOffset = 0;
			} else {
				this.scrollOffset = this.selectedIndex - this.visibleRows;
			}
			
			this.pressedRow = 0;
			// Rows are taken as 16 pixels high from y 5, whatever the icon height: e.g. y 40 falls
			// in 37 to 52, so i is 2 and pressedRow 3.
			for(int i = 0; i < this.visibleRows; i++) {
				// if the pointer is inside this row, make it the pressed row
				if(y >= (5 + ((i) * 16)) &&  y < (5 + ((i + 1) * 16))) {
					this.pressedRow = i + 1;
				}
			}
			// a tap on no row changes nothing
			if(this.pressedRow == 0) {
				this.pointerActive = false;
				return;
			}
			// toggle the check mark of the pressed row
			if(checked[this.scrollOffset + this.pressedRow - 1])
				checked[this.scrollOffset + this.pressedRow - 1] = false;
			else checked[this.scrollOffset + this.pressedRow - 1] = true;
			if(this.pressedRow <= this.items.size()) {
				if(this.scrollOffset == 0) {// NO scrolling so the pressed row and the selected index are the same
					this.selectedIndex = this.pressedRow;
				} else {// the pressed row is NOT the selected index because of scrolling
					// Equals scrollOffset + pressedRow: with visibleRows 5 and selectedIndex 8, a
					// tap on row 2 gives 5, so the next paint shows the unscrolled view with the
					// same item highlighted; pointerActive is cleared to get that keyboard-style
					// highlight.
					this.selectedIndex = (this.selectedIndex - this.visibleRows) + this.pressedRow;
					this.pointerActive = false;
				}
				
			}
			else this.pressedRow = this.selectedIndex;// if not in the list then show the selected index
			
			this.repaint();
			
		} catch (ArrayIndexOutOfBoundsException e) {
			// Index errors, such as a tapped slot past the end of checked, make the controller
			// rebuild the buddy lists.
			controller.refreshBuddyLists();
			
		} catch (IllegalArgumentException e) {
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks a status icon by service name, compared ignoring case, and the online flag; any other
	 * service gets offIcon whether online or not.
	 */
	private Image iconFor(ImContact contact) {
		
		String service = contact.service;
		boolean isOnline = contact.online;
		
		//---if pelravik-----------
		if(service.equalsIgnoreCase("pelravik") == true) {
			if( isOnline ) 
				return onIcon;
			else  
				return offIcon;
		}
		//---if yahoo-------------
		else if ( service.equalsIgnoreCase("Yahoo!") == true ) {
			if( isOnline ) 
				return yahooOnlineIcon;
			else    
				return yahooOfflineIcon;
		}
		//---if MSN----------------
		else if ( service.equalsIgnoreCase("MSN") == true ) {
			if( isOnline ) 
				return msnOnlineIcon;
			else           
				return msnOfflineIcon;
		}
		//---if AIM----------------
		else if ( service.equalsIgnoreCase("aim") == true ) {
			if( isOnline ) 
				return aolOnlineIcon;
			else           
				return aolOfflineIcon;
		}
		
		return offIcon;
	}
	
	/**
	 * Loads the icons in order; a failed load is printed and leaves that icon and every later one
	 * in this method null, and paint and getPrefContentHeight then catch the resulting exceptions.
	 */
	private void initIcons() {
		//---load the checkbox, status and message icons-------
		try {
			checkedIcon = Image.createImage("/checked.png");
			uncheckedIcon = Image.createImage("/unchecked.png");
			onIcon = Image.createImage("/on.png");
			offIcon = Image.createImage("/off.png");
			smsIcon = Image.createImage("/sms.png");
			mmsIcon = Image.createImage("/mms.png");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
