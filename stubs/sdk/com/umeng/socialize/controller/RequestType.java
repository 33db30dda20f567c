// Stand-in for the Umeng share SDK's kinds of service.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
