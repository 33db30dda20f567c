// Stand-in for the Umeng feedback SDK's ways of telling of a new reply.
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
