/*
 * Holds the fixed debug and release addresses of the registration and transfer web pages; each
 * contains a #gameid# placeholder that the bridge fills in before opening a web view.
 */
package com.netease.ntunisdk;

public class Const {
    public static final String REGISTRATION_URL_DEBUG = "https://test.accounts.example/ntv/#gameid#/reg/top?type=2";          //引継/登録先URL(デバッグ用固定URL)
    public static final String REGISTRATION_URL       = "https://accounts.example/ntv/#gameid#/reg/top?type=2";              //引継/登録先URL(リリース用固定URL)
    public static final String TRANSFERRING_URL_DEBUG = "https://test.accounts.example/ntv/#gameid#/update/top?type=2";        //引継先URL(デバッグ用固定URL)
    public static final String TRANSFERRING_URL       = "https://accounts.example/ntv/#gameid#/update/top?type=2";            //引継先URL(リリース用固定URL)
}
