package com.netease.ntunisdk.base;

/** What the game shares through a channel's share call. */
public class ShareInfo {
}
