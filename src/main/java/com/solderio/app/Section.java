/*
 * Plain data holder grouping a key, a display label and an initially empty word list.
 */
package com.solderio.app;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个「单词分区」：标识、显示名和该分区的词。
 */
public class Section {
    public String key;     // 唯一标识
    public String label;   // 显示名
    public List<Word> words = new ArrayList<>();
}
