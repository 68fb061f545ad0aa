/*
 * Selects online, offline or mixed speech synthesis.
 */
package com.tencent.cloud.libqcloudtts;

/**
 * 合成模式: 在线、离线或混合
 */
public enum TtsMode {
    ONLINE, OFFLINE, MIX
}
