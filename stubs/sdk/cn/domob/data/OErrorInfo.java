// Stand-in for the Domob offers wall's error info (the stand-in raises none).
package cn.domob.data;

public class OErrorInfo {
}
