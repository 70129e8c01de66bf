package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * game hiscore table representation
 */
final class ScoreTable {

    /**
     * Three categories of five zero-score entries. dirty is set so the defaults get saved.
     */
    public ScoreTable() {
        categoryCount = 3;
        m_table = new Vector[categoryCount];
        for (int t = 0; t < categoryCount; t++) {
            m_table[t] = new Vector();
            for (int i = 0; i < 5; i++) {
                EffectTag entry = new EffectTag(0);
                m_table[t].addElement(entry);
            }
        }
        dirty = true;
    }
    /**
     * table changes are valid and need to be saved
     */
    public static boolean dirty = false;
    /**
     * number of score categories
     */
    private static int categoryCount = 0;
    /**
     * hiscore table associated with each category
     */
    private Vector[] m_table = null;

    /**
     * get number of scores in table category
     */
    public final int count(int category) {
        return m_table[category].size();
    }

    /**
     * get score at table position
     */
    public final int getScore(int category, int index) {
        return ((EffectTag) m_table[category].elementAt(index)).id;
    }

    /**
     * replace the last score of the category and re-sort it
     */
    public final void insertScore(int category, int score, String name) {
        int right;

        getScore(category, count(category) - 1);

        // Overwrites the lowest slot, the last one. Callers check findRank first, so the new score
        // beats at least one entry.
        EffectTag last = (EffectTag) m_table[category].elementAt(count(category) - 1);

        last.id = score;
        last.label = name;

        Vector v = m_table[category];

        // Shell sort into descending order, with gaps halving from size / 2 (2 then 1 for five
        // entries).
        for (int h = v.size() / 2; h > 0; h = h / 2) {
            for (int i = 0; i < h; i++) {
                for (int j = i + h; j < v.size(); j += h) {
                    for (int k = j; k >= h;
                            k -= h) {
                        EffectTag current = (EffectTag) v.elementAt(k);
                        EffectTag previous = (EffectTag) v.elementAt(k - h);

                        // Stops when the earlier entry is higher or equal, so the new entry stays
                        // below older equal ones, at the rank findRank gave.
                        if (previous.id - current.id >= 0) {
                            break;
                        }
                        right = k - h;
                        Object tmp = v.elementAt(k);
                        v.setElementAt(v.elementAt(right), k);
                        v.setElementAt(tmp, right);
                    }
                }
            }
        }

        dirty = true;
    }

    /**
     * read scores from archive
     */
    protected final void readFrom(DataInputStream in) throws IOException {
        // The stored category count replaces the static one. It must not exceed the three vectors
        // built in the constructor.
        categoryCount = in.readInt();

        for (int t = 0; t < categoryCount; t++) {
            int count = in.readInt();
            m_table[t].removeAllElements();
            for (int i = 0; i < count; i++) {
                int score = in.readInt();

                EffectTag s = new EffectTag(score);
                s.label = in.readUTF();

                m_table[t].addElement(s);
            }
        }

        dirty = false;
    }

    /**
     * write scores to archive
     */
    public final void writeTo(DataOutputStream out) {
        try {
            out.writeInt(categoryCount);
            for (int t = 0; t < categoryCount; t++) {
                int count = count(t);

                out.writeInt(count);

                for (int i = 0; i < count; i++) {
                    EffectTag s = (EffectTag) m_table[t].elementAt(i);
                    out.writeInt(s.id);
                    // writeShort(0) writes the same bytes as writeUTF(""), so readFrom reads a
                    // null label back as an empty string.
                    if (s.label != null) {
                        out.writeUTF(s.label);
                    } else {
                        out.writeShort(0);
                    }
                }
            }

        } catch (Exception e) {
            // Write failures are only printed. The caller gets no error and dirty is left
            // unchanged.
            e.printStackTrace();
        }
    }

    /**
     * reset score table to default values
     */
    public final void reset(String[] labels, int[][] scores) {
        // labels.length sets the entry count per category. Each scores[t] needs at least that many
        // values.
        for (int t = 0; t < 3; t++) {
            m_table[t].removeAllElements();

            for (int i = 0; i < labels.length; i++) {
                int score = scores[t][i];

                EffectTag s = new EffectTag(score);
                s.label = labels[i];

                m_table[t].addElement(s);
            }
        }

        dirty = true;
    }

    /**
     * get player name at table position
     */
    public final String getName(int category, int index) {
        return ((EffectTag) m_table[category].elementAt(index)).label;
    }

    /**
     * get highscore table position for score
     */
    public final int findRank(int category, int score) {
        // Returns the first position holding a strictly lower score, so a tie does not rank above
        // the existing entry. Returns -1 when the score beats nothing.
        for (int i = 0; i < count(category); i++) {
            if (score > getScore(category, i)) {
                return i;
            }
        }
        return -1;
    }

}
