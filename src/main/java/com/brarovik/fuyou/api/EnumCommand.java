/*
 * A fieldless enum, and values() lists its seventeen commands in declaration order.
 */
package com.brarovik.fuyou.api;

/**
 * The CupApi command a TradeListener callback reports.
 */
public enum EnumCommand {
	GetParam, SetParam, DownLoadParam, DownLoadTMK, InitKey, Login, Balance, Sale, VoidSale, Refund,
	Settle, DownloadAID, DownloadCAPK, DownloadBlackList, QueryLastTrans, QueryAnyTrans, EndTrans
}
