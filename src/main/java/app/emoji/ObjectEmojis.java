/*
 * Builds the object emoji list once, at class load, as a single array of 177 Emojicon entries kept
 * in the order written. Values above 0xFFFF are written as int literals because they do not fit in
 * one Java char. The 24 values that do fit are written as char literals, mixed in among the
 * others.
 */
package app.emoji;

import hani.momanii.supernova_emoji_library.emoji.Emojicon;

/**
 * Has nothing beyond the static array, so callers read ObjectEmojis.emojis without creating an
 * instance.
 */
public final class ObjectEmojis {

    /**
     * Shared by every caller: final only stops the field from being reassigned, while any element
     * can still be overwritten, which would change the list for all readers. Positions follow the
     * source layout: the first row holds indices 0 to 2 and each later row adds six, so the row
     * starting with the 0x1F4FB entry covers 27 to 32 and the final row covers 171 to 176. Index 0
     * is itself a char-literal entry.
     */
    public static final Emojicon[] emojis=new Emojicon[]{
            Emojicon.a('\u231a'), Emojicon.b(0x1F4F1), Emojicon.b(0x1F4F2),
            Emojicon.b(0x1F4BB), Emojicon.a('\u2328'), Emojicon.b(0x1F5A5), Emojicon.b(0x1F5A8), Emojicon.b(0x1F5B1), Emojicon.b(0x1F5B2),
            Emojicon.b(0x1F579), Emojicon.b(0x1F5DC), Emojicon.b(0x1F4BD), Emojicon.b(0x1F4BE), Emojicon.b(0x1F4BF), Emojicon.b(0x1F4C0),
            Emojicon.b(0x1F4FC), Emojicon.b(0x1F4F7), Emojicon.b(0x1F4F8), Emojicon.b(0x1F4F9), Emojicon.b(0x1F3A5), Emojicon.b(0x1F4FD),
            Emojicon.b(0x1F39E), Emojicon.b(0x1F4DE), Emojicon.a('\u260e'), Emojicon.b(0x1F4DF), Emojicon.b(0x1F4E0), Emojicon.b(0x1F4FA),
            Emojicon.b(0x1F4FB), Emojicon.b(0x1F399), Emojicon.b(0x1F39A), Emojicon.b(0x1F39B), Emojicon.a('\u23f1'), Emojicon.a('\u23f2'),
            Emojicon.a('\u23f0'), Emojicon.b(0x1F570), Emojicon.a('\u23f3'), Emojicon.a('\u231b'), Emojicon.b(0x1F4E1), Emojicon.b(0x1F50B),
            Emojicon.b(0x1F50C), Emojicon.b(0x1F4A1), Emojicon.b(0x1F526), Emojicon.b(0x1F56F), Emojicon.b(0x1F5D1), Emojicon.b(0x1F6E2),
            Emojicon.b(0x1F4B8), Emojicon.b(0x1F4B5), Emojicon.b(0x1F4B4), Emojicon.b(0x1F4B7), Emojicon.b(0x1F4B6), Emojicon.b(0x1F4B0),
            Emojicon.b(0x1F4B3), Emojicon.b(0x1F48E), Emojicon.a('\u2696'), Emojicon.b(0x1F527), Emojicon.b(0x1F528), Emojicon.a('\u2692'),
            Emojicon.b(0x1F6E0), Emojicon.a('\u26cf'), Emojicon.b(0x1F529), Emojicon.a('\u2699'), Emojicon.a('\u26d3'), Emojicon.b(0x1F52B),
            Emojicon.b(0x1F4A3), Emojicon.b(0x1F52A), Emojicon.b(0x1F5E1), Emojicon.a('\u2694'), Emojicon.b(0x1F6E1), Emojicon.b(0x1F6AC),
            Emojicon.a('\u2620'), Emojicon.a('\u26b0'), Emojicon.a('\u26b1'), Emojicon.b(0x1F3FA), Emojicon.b(0x1F52E), Emojicon.b(0x1F4FF),
            Emojicon.b(0x1F488), Emojicon.a('\u2697'), Emojicon.b(0x1F52C), Emojicon.b(0x1F52D), Emojicon.b(0x1F573), Emojicon.b(0x1F48A),
            Emojicon.b(0x1F489), Emojicon.b(0x1F321), Emojicon.b(0x1F3F7), Emojicon.b(0x1F516), Emojicon.b(0x1F6BD), Emojicon.b(0x1F6BF),
            Emojicon.b(0x1F6C1), Emojicon.b(0x1F511), Emojicon.b(0x1F5DD), Emojicon.b(0x1F6CB), Emojicon.b(0x1F6CC), Emojicon.b(0x1F6CF),
            Emojicon.b(0x1F6AA), Emojicon.b(0x1F6CE), Emojicon.b(0x1F5BC), Emojicon.b(0x1F5FA), Emojicon.a('\u26f1'), Emojicon.b(0x1F5FF),
            Emojicon.b(0x1F6CD), Emojicon.b(0x1F388), Emojicon.b(0x1F38F), Emojicon.b(0x1F380), Emojicon.b(0x1F381), Emojicon.b(0x1F38A),
            Emojicon.b(0x1F389), Emojicon.a('\ue438'), Emojicon.b(0x1F390), Emojicon.b(0x1F38C), Emojicon.b(0x1F3EE), Emojicon.a('\u2709'),
            Emojicon.b(0x1F4E9), Emojicon.b(0x1F4E8), Emojicon.b(0x1F4E7), Emojicon.b(0x1F48C), Emojicon.b(0x1F4EE), Emojicon.b(0x1F4EA),
            Emojicon.b(0x1F4EB), Emojicon.b(0x1F4EC), Emojicon.b(0x1F4ED), Emojicon.b(0x1F4E6), Emojicon.b(0x1F4EF), Emojicon.b(0x1F4E5),
            Emojicon.b(0x1F4E4), Emojicon.b(0x1F4DC), Emojicon.b(0x1F4C3), Emojicon.b(0x1F4D1), Emojicon.b(0x1F4CA), Emojicon.b(0x1F4C8),
            Emojicon.b(0x1F4C9), Emojicon.b(0x1F4C4), Emojicon.b(0x1F4C5), Emojicon.b(0x1F4C6), Emojicon.b(0x1F5D3), Emojicon.b(0x1F4C7),
            Emojicon.b(0x1F5C3), Emojicon.b(0x1F5F3), Emojicon.b(0x1F5C4), Emojicon.b(0x1F4CB), Emojicon.b(0x1F5D2), Emojicon.b(0x1F4C1),
            Emojicon.b(0x1F4C2), Emojicon.b(0x1F5C2), Emojicon.b(0x1F5DE), Emojicon.b(0x1F4F0), Emojicon.b(0x1F4D3), Emojicon.b(0x1F4D5),
            Emojicon.b(0x1F4D7), Emojicon.b(0x1F4D8), Emojicon.b(0x1F4D9), Emojicon.b(0x1F4D4), Emojicon.b(0x1F4D2), Emojicon.b(0x1F4DA),
            Emojicon.b(0x1F4D6), Emojicon.b(0x1F517), Emojicon.b(0x1F4CE), Emojicon.b(0x1F587), Emojicon.a('\u2702'), Emojicon.b(0x1F4D0),
            Emojicon.b(0x1F4CF), Emojicon.b(0x1F4CC), Emojicon.b(0x1F4CD), Emojicon.b(0x1F3F3), Emojicon.b(0x1F3F4), Emojicon.b(0x1F510),
            Emojicon.b(0x1F512), Emojicon.b(0x1F513), Emojicon.b(0x1F50F), Emojicon.b(0x1F58A), Emojicon.b(0x1F58B), Emojicon.a('\u2712'),
            Emojicon.b(0x1F4DD), Emojicon.a('\u270f'), Emojicon.b(0x1F58D), Emojicon.b(0x1F58C), Emojicon.b(0x1F50D), Emojicon.b(0x1F50E)
    };
}
