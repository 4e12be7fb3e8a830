/*
 * Builds the food emoji list once, when the class is first loaded, as a fixed array of 67 Emojicon
 * entries in the order written. Values above 0xFFFF are given as int literals because they cannot
 * fit in a single Java char. The one value that does fit is given as a char literal instead.
 */
package app.emoji;

import hani.momanii.supernova_emoji_library.emoji.Emojicon;

public final class FoodEmojis {

    /**
     * Public and static, so every reader shares this one array; final fixes only the reference,
     * and any element can still be replaced for all readers. The char-literal entry sits at index
     * 63, the first of the second-to-last row of three, and the last valid index is 66.
     */
    public static final Emojicon[] emojis=new Emojicon[]{
            Emojicon.b(0x1f34f), Emojicon.b(0x1f34e), Emojicon.b(0x1f350), //Green Apple, Red Apple, Pear
            Emojicon.b(0x1f34a), Emojicon.b(0x1f34b), Emojicon.b(0x1f34c), //Tangerine, Lemon, Banana
            Emojicon.b(0x1f349), Emojicon.b(0x1f347), Emojicon.b(0x1f353), //Watermelon, Grapes, Strawberry
            Emojicon.b(0x1f348), Emojicon.b(0x1f352), Emojicon.b(0x1f351), //Melon, Cherries, Peach
            Emojicon.b(0x1f34d), Emojicon.b(0x1f345), Emojicon.b(0x1f346), //Pineapple, Tomato, Eggplant
            Emojicon.b(0x1F336), Emojicon.b(0x1f33d), Emojicon.b(0x1f360), //Hot Pepper, corn, Potato
            Emojicon.b(0x1F36F), Emojicon.b(0x1F35E), Emojicon.b(0x1F9C0),
            Emojicon.b(0x1F357), Emojicon.b(0x1F356), Emojicon.b(0x1F364),
            Emojicon.b(0x1F373), Emojicon.b(0x1F354), Emojicon.b(0x1F35F),
            Emojicon.b(0x1F32D), Emojicon.b(0x1F355), Emojicon.b(0x1F35D),
            Emojicon.b(0x1F32E), Emojicon.b(0x1F32F), Emojicon.b(0x1F35C),
            Emojicon.b(0x1F372), Emojicon.b(0x1F365), Emojicon.b(0x1F363),
            Emojicon.b(0x1F371), Emojicon.b(0x1F35B), Emojicon.b(0x1F359),
            Emojicon.b(0x1F35A), Emojicon.b(0x1F358), Emojicon.b(0x1F362),
            Emojicon.b(0x1F361), Emojicon.b(0x1F367), Emojicon.b(0x1F368),
            Emojicon.b(0x1F366), Emojicon.b(0x1F370), Emojicon.b(0x1F382),
            Emojicon.b(0x1F36E), Emojicon.b(0x1F36C), Emojicon.b(0x1F36D),
            Emojicon.b(0x1F36B), Emojicon.b(0x1F37F), Emojicon.b(0x1F369),
            Emojicon.b(0x1F36A), Emojicon.b(0x1F37A), Emojicon.b(0x1F37B),
            Emojicon.b(0x1F377), Emojicon.b(0x1F378), Emojicon.b(0x1F379),
            Emojicon.b(0x1F37E), Emojicon.b(0x1F376), Emojicon.b(0x1F375),
            Emojicon.a('\u2615'), Emojicon.b(0x1F37C), Emojicon.b(0x1F374),
            Emojicon.b(0x1F37D)
    };
}
