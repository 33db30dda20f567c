// Stand-in for the Umeng share SDK's shared entity, handed to the share listeners.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
