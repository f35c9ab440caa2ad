/*
 * Loads the shipped words.json and checks its size, its id order, one full word record, section
 * lookup and the fallbacks of scopeForLabel.
 */
package com.solderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordBankTest {

    @Test
    public void loadsTheShippedBank() {
        WordBank bank = new WordBank(RuntimeEnvironment.getApplication());
        assertEquals(24, bank.allWords.size());
        // Ids run from 0 to 23 in file order.
        for (int k = 0; k < bank.allWords.size(); k++) assertEquals(k, bank.allWords.get(k).i);

        Word apple = bank.wordById(18);
        assertEquals("apple", apple.w);
        assertEquals("ˈæpl", apple.ph);
        assertEquals("苹果", apple.zh);
        assertEquals("I eat an apple.", apple.ex);
        assertEquals("我吃一个苹果。", apple.exZh);
        assertNull(bank.wordById(999));

        List<Word> ops = bank.scopeForLabel("动作");
        assertEquals(6, ops.size());
        // Every 动作 word maps to the section key ops.
        for (Word w : ops) assertEquals("ops", bank.groupOf.get(w.i));
        // Null and empty labels both return the whole bank, and an unknown label returns an empty
        // list.
        assertEquals(24, bank.scopeForLabel(null).size());
        assertEquals(24, bank.scopeForLabel("").size());
        assertTrue(bank.scopeForLabel("没有这个分区").isEmpty());
    }
}
