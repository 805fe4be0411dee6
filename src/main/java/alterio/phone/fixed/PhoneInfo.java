/*
 * Holds one list entry's ID and title, stored only through the two setters.
 */
package alterio.phone.fixed;

/**
 * 列表中的一项：编号和标题
 */
public class PhoneInfo {
	private String phoneID;
	private String phoneTitle;

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	public void setPhoneTitle(String phoneTitle) {
		this.phoneTitle = phoneTitle;
	}
}
