/*
 * Holds the fields of a login request, all set through setters only. Fields not set stay null, so
 * a password login leaves token null and a token login leaves password null.
 */
package cn.com.brasarix.multiscreen.data;

/**
 * Login request (TCP cmd 0): login_type "password" (with password) or "token" (with token).
 */
public class LoginJson {
	private String login_type;
	private String password;
	private String user_name;
	private String user_type;
	private String token;

	public void setLogin_type(String login_type) {
		this.login_type = login_type;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
