package com.raldanix.youtube;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns a WebDAV multistatus DOM into DirListItem entries.
 */
public class  WebDAVParser {

	public static final int                                         WEBDAVPARSER_TYPE_ALL  = 0;
	public static final int                                         WEBDAVPARSER_TYPE_NAME = 1;
	public static final int                                         WEBDAVPARSER_TYPE_DIR  = 2;
	
	/**
	 * The list index is the zero-based Calendar month, e.g. "Jun" gives 5.
	 */
	private static ArrayList<String> monthArray = new ArrayList<String>();
	
	static {
		monthArray.add("Jan");
		monthArray.add("Feb");
		monthArray.add("Mar");
		monthArray.add("Apr");
		monthArray.add("May");
		monthArray.add("Jun");
		monthArray.add("Jul");
		monthArray.add("Aug");
		monthArray.add("Sep");
		monthArray.add("Oct");
		monthArray.add("Nov");
		monthArray.add("Dec");
	}
	
	/**
	 * Depth-first search that returns the first descendant whose name matches exactly, including
	 * its "D:" prefix.
	 */
	private static Node findChildNode(Node node, String nodeName)
	{
		Node ret = null;
	
		NodeList childList = node.getChildNodes();
		int n = childList.getLength();
		
		for( int i = 0; i < n; i++ ) {
			Node child = childList.item(i);
			
			if( child.getNodeName().equals(nodeName)) {
				ret = child;
			} else if( child.hasChildNodes() ) {
				ret = findChildNode(child, nodeName);
			}
			
			if( ret != null ) {
				break;
			}
		}
		
		return ret;
	}
	
	// Returns 11 for unknown and 12 for hidden or invalid files.
	public static int getFileType(String filename)
	{
		int type = DirListItem.DIRLIST_TYPE_NOT_SUPPORT;
		String fName = filename.toUpperCase();
		
		// Hidden and ".DB" names are tested first, so ".a.jpg" gives 12, not 1. Extensions match
		// as bare suffixes without the dot.
		if( fName.endsWith(".DB") || fName.startsWith(".") || fName.startsWith(":")){
			type = DirListItem.DIRLIST_TYPE_INVISIBLE;
		} else if ( fName.endsWith("JPG") || fName.endsWith("PNG") || fName.endsWith("BMP") || fName.endsWith("GIF") ) {
			type = DirListItem.DIRLIST_TYPE_IMAGE_FILE;
		} else if ( fName.endsWith("3GP") || fName.endsWith("MP4") || fName.endsWith("AVI") || fName.endsWith("MOV") ||
					fName.endsWith("MPG") || fName.endsWith("WMV") || fName.endsWith("RMVB")|| fName.endsWith("RM" ) || 
					fName.endsWith("MKV")) {
			type = DirListItem.DIRLIST_TYPE_VIDEO_FILE;
		} else if ( fName.endsWith("MP3") || fName.endsWith("WAV") || fName.endsWith("OGG") || fName.endsWith("MID") ) {
			type = DirListItem.DIRLIST_TYPE_AUDIO_FILE;
		} else if ( fName.endsWith("TXT")) {
			type = DirListItem.DIRLIST_TYPE_TEXT_FILE;
		} else if ( fName.endsWith("PDF")) {
			type = DirListItem.DIRLIST_TYPE_PDF_FILE;
		} else if ( fName.endsWith("DOC") || fName.endsWith("DOCX")) {
			type = DirListItem.DIRLIST_TYPE_WORD_FILE;
		} else if ( fName.endsWith("XLS") || fName.endsWith("XLSX")) {
			type = DirListItem.DIRLIST_TYPE_EXCEL_FILE;
		} else if ( fName.endsWith("PPT") || fName.endsWith("PPTX")) {
			type = DirListItem.DIRLIST_TYPE_POWERPOINT_FILE;
		} else if ( fName.endsWith("RAR") ) {
			type = DirListItem.DIRLIST_TYPE_RAR_FILE;
		} else if ( fName.endsWith("ZIP") ) {
			type = DirListItem.DIRLIST_TYPE_ZIP_FILE;
		}
		
		return type;
	}
	
	/**
	 * Expects single-space-separated fields: day at index 1, month name at 2, year at 3, time at
	 * 4, zone at 5. The year is set exactly as written.
	 */
	private static Date parseDate(String date)
	{
		Date d = null;
		
		if( date != null ) {
		
			// Sun, 10 Jun 12 06:36:08 GMT
			String[] dateStrArray = date.split(" ");
			
			if( dateStrArray.length > 4 ) {
				
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone(dateStrArray[5]));
				
				int hour   = 0;
				int minute = 0;
				int second = 0;

				d        = new Date();
				
				int year = Integer.parseInt(dateStrArray[3]);
				int month = monthArray.indexOf(dateStrArray[2]);
				int day = Integer.parseInt(dateStrArray[1]);
				
				String[] timeArray = dateStrArray[4].split(":");

				// A time that does not have exactly three parts leaves 00:00:00.
				if( timeArray.length == 3 ) {
					hour   = Integer.parseInt(timeArray[0]);
					minute = Integer.parseInt(timeArray[1]);
					second = Integer.parseInt(timeArray[2]);
				} 

				c.set(year, month, day, hour, minute, second);
				c.set(Calendar.MILLISECOND, 0);
				d =c.getTime();
			}
		}
		
		return d;
	}
	
	/**
	 * TYPE_ALL lists directories and files with date and size. TYPE_DIR lists only directories and
	 * TYPE_NAME only files, both without date or size.
	 */
	public static ArrayList<DirListItem> parseReadDirResult( Node rootNode, 
			                                                 int  parseType,
			                                                 String path )
	{
		
		ArrayList<DirListItem> entryList = new ArrayList<DirListItem>();
		
		Node node0 = rootNode.getFirstChild();
		String nodeName = node0.getNodeName();
		
		// Only the root's first child is checked. Anything other than D:multistatus gives an empty
		// list.
		if( nodeName.equals("D:multistatus")) {
			
			try {
				// Decoded so it compares equal to the decoded hrefs below.
				path = URLDecoder.decode(path, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			NodeList childList = node0.getChildNodes();
			int n = childList.getLength();
			
			for( int i = 0; i < n; i++ ) {
				
				try {
				
					Node child = childList.item(i);
					
					String tmpStr = null;
					
					DirListItem item = null;
					
					Node node;
					node = findChildNode(child, "D:href");
					
					if( node != null ) {
						tmpStr = URLDecoder.decode(node.getFirstChild().getNodeValue(), "UTF-8");
					}
					
					// The href equal to path is the listed folder itself and is skipped. Other
					// entries keep only the part after path, e.g. "/dav/home/Photos/" and
					// "/dav/home/Photos/a.jpg" give "a.jpg".
					if( tmpStr != null && !path.equals(tmpStr) ) {
						
						tmpStr = tmpStr.substring(path.length());
						
						if (!tmpStr.equalsIgnoreCase(".thumbnail")) {
							node = findChildNode(child, "D:getcontenttype");
							// Entries without a content type are left out entirely.
							if (node != null && node.getFirstChild() != null) {
								
								// This content type marks a directory. Everything else is treated
								// as a file.
								if( node != null && node.getFirstChild().getNodeValue().equals("httpd/unix-directory")) {
									if( parseType != WEBDAVPARSER_TYPE_NAME ) { 
										if( parseType == WEBDAVPARSER_TYPE_ALL ) {
											node = findChildNode(child, "D:getlastmodified");
											
											Date date;
											
											if( node != null ) {
												date = parseDate(node.getFirstChild().getNodeValue());
											} else {
												// A missing last-modified value is replaced with the
												// current time.
												date = new Date();
											}
											
											item = new DirListItem( path, tmpStr, DirListItem.DIRLIST_TYPE_DIR, date, 0 );
										} else {
											item = new DirListItem( path, tmpStr, DirListItem.DIRLIST_TYPE_DIR );
										}
										
										entryList.add(item);
									}								
								} else {
									if( parseType != WEBDAVPARSER_TYPE_DIR ) {
										int type = getFileType(tmpStr);
										
										// Hidden and ".DB" entries (type 12) are never listed.
										if (type != DirListItem.DIRLIST_TYPE_INVISIBLE ) { 
										
											if( parseType == WEBDAVPARSER_TYPE_ALL ) {
												node = findChildNode(child, "D:getlastmodified");
												
												Date date;
												
												if( node != null ) {
													date = parseDate(node.getFirstChild().getNodeValue());
												} else {
													date = new Date();
												}
												
												node = findChildNode(child, "D:getcontentlength");
												
												// A missing length is reported as 0.
												long contentLength = 0;
												
												if( node != null ) {
													contentLength = Long.parseLong(node.getFirstChild().getNodeValue());													
												}
												
												item = new DirListItem( path, tmpStr, type, date, contentLength );
												
											} else {
												item = new DirListItem( path, tmpStr, type );
											}
											entryList.add(item);
										}
									}
								}
							}
						}
					}
				} catch (UnsupportedEncodingException e1) {
					// A decoding failure skips only this entry, and the loop continues.
					e1.printStackTrace();
				}
				
			}
		}
	
		return entryList;
	}

}
