package com.cydevia.network.packet.notification;

import com.cydevia.network.packet.HudPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Abstract notification packet.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th><th>Field Type</th></tr>
 * <tr><td>String</td><td>{@link #packageName}</td><td>Android application package name or iOS application name called</td></tr>
 * <tr><td>String</td><td>{@link #title}</td><td>Notification title</td></tr>
 * <tr><td>String</td><td>{@link #message}</td><td>Notification message</td></tr>
 * </table>
 */
public abstract class NotificationPacket extends HudPacket {
	/**
	 * No notification category.
	 */
	public static final byte CATEGORY_ID_NONE = 0;

	/**
	 * Incoming call notification category.
	 */
	public static final byte CATEGORY_ID_INCOMING_CALL = 1;

	/**
	 * Missed call notification category.
	 */
	public static final byte CATEGORY_ID_MISSED_CALL = 2;

	/**
	 * Voice mail notification category.
	 */
	public static final byte CATEGORY_ID_VOICE_MAIL = 3;

	/**
	 * Social related notification category.
	 */
	public static final byte CATEGORY_ID_SOCIAL = 4;

	/**
	 * Scheduler related notification category.
	 */
	public static final byte CATEGORY_ID_SCHEDULE = 5;

	/**
	 * Email related notification category.
	 */
	public static final byte CATEGORY_ID_EMAIL = 6;

	/**
	 * News related notification category.
	 */
	public static final byte CATEGORY_ID_NEWS = 7;

	/**
	 * Health and fitness related notification category.
	 */
	public static final byte CATEGORY_ID_HEALTH_AND_FITNESS = 8;

	/**
	 * Business and finance related notification category.
	 */
	public static final byte CATEGORY_ID_BUSINESS_AND_FINANCE = 9;

	/**
	 * Location related notification category.
	 */
	public static final byte CATEGORY_ID_LOCATION = 10;

	/**
	 * Entertainment related notification category.
	 */
	public static final byte CATEGORY_ID_ENTERTAINMENT = 11;

	/**
	 * Music related notification category.
	 */
	public static final byte CATEGORY_ID_MUSIC = 12;

	/**
	 * OBD2 related notification category.
	 */
	public static final byte CATEGORY_ID_OBD2 = 13;

	/**
	 * Car speed related notification category.
	 */
	public static final byte CATEGORY_ID_SPEED = 14;

	/**
	 * Defaults are empty strings so a new packet can be serialized without setting every field.
	 */
	protected String packageName = "";
	protected String title = "";
	protected String message = "";

	/**
	 * Construct notification packet with the notification category.<br><br>
	 * This is abstract class, extended by specific notification packets.
	 * 
	 * @param category notification category, one of the {@code CATEGORY_ID_*} constants
	 */
	NotificationPacket(byte category) {
		// All notification subclasses pass 1 as the first argument. The category goes in the
		// second.
		super((byte) 1, category);
	}

	/**
	 * Get notification category.
	 * 
	 * @return {@code byte} notification category
	 */
	public final byte getCategory() {
		return id;
	}

	/**
	 * Get package name of application called this notification.
	 * 
	 * @return {@link String} Android application package name or iOS application name called this
	 * 							notification
	 */
	public final String getPackageName() {
		return packageName;
	}

	/**
	 * Set package name of application called this notification.
	 * 
	 * @param packageName {@link String} Android application package name or iOS application name called this
	 * 							notification
	 */
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Get title of notification.
	 * 
	 * @return {@link String} notification title
	 */
	public final String getTitle() {
		return title;
	}

	/**
	 * Set title of notification.
	 * 
	 * @param title {@link String} notification title
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get message of notification.
	 * 
	 * @return {@link String} notification message
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * Set message of notification.
	 * 
	 * @param message {@link String} notification message
	 */
	public final void setMessage(String message) {
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#appendPayload(java.io.DataOutputStream)
	 */
	@Override
	protected final void appendPayload(DataOutputStream out) throws Exception {
		// packageName uses writeUTF (modified UTF-8 with a two-byte length) and must be non-null.
		// title and message instead use a two-byte length plus raw getBytes() in the platform
		// default charset. parsePayload mirrors both forms.
		out.writeUTF(packageName);
		
		// A null title is sent as length 0, so it reads back as "" rather than null. For example,
		// "Hi" becomes 00 02 48 69.
		if(title != null) {
			int dataLength = title.getBytes().length;
			byte[] dataB = title.getBytes();
			// The length is written as 16 bits and read back unsigned, giving a range of 0 to
			// 65535.
			out.writeShort(dataLength);
			out.write(dataB);
		} else {
			out.writeShort(0);
		}
		
		if(message != null) {
			int dataLength = message.getBytes().length;
			byte[] dataB = message.getBytes();
			out.writeShort(dataLength);
			out.write(dataB);
		} else {
			out.writeShort(0);
		}
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#parsePayload(java.io.DataInputStream)
	 */
	@Override
	public final boolean parsePayload(DataInputStream in) {
		// A null stream returns true and keeps the current fields.
		if(in != null) {
			try {
				packageName = in.readUTF();

				// Field order must match appendPayload: packageName, title, message.
				int titleSize = in.readUnsignedShort();
				byte[] titleData = new byte[titleSize];
				in.readFully(titleData);
				// Decoded with the platform default charset, the same one getBytes used when
				// writing.
				title = new String(titleData);

				int messageSize = in.readUnsignedShort();
				byte[] messageData = new byte[messageSize];
				in.readFully(messageData);
				message = new String(messageData);
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName()
				+ "[packageName : " + packageName
				+ ", title : " + title
				+ ", message : " + message
				+ "]";
	}
}
