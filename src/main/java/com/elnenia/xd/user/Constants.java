/*
 * Groups string keys under a nested STAT class, and each value is identical to its constant name.
 */
package com.elnenia.xd.user;

public class Constants {

	public class STAT {
		public static final String FROM_PAGE = "FROM_PAGE";

		public static final String LEAVE_TIME_FROM_PAGE = "LEAVE_TIME_FROM_PAGE";

		public static final String SESSION = "SESSION";
	}

}
