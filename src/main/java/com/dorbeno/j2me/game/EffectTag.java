/*
 * Holds an integer id set at construction and a public label string.
 */
package com.dorbeno.j2me.game;

final class EffectTag
{
    public String label;
    public int id;

    public EffectTag(final int id) {
        this.id = id;
    }
}
