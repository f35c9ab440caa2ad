package com.solderio.app;

/**
 * 一个单词：编号、英文、音标、中文释义和例句。
 */
public class Word {
    public int i;          // 编号，也是音频文件的序号
    public String w;       // 英文
    public String ph;      // 音标（不带斜杠）
    public String zh;      // 中文释义
    public String ex;      // 例句
    public String exZh;    // 例句中文
}
