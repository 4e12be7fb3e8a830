/*
 * Builds the list exposed as TransportEmojis.emojis once, at class load, as one array of 111
 * Emojicon entries in written order. Values above 0xFFFF, written here in lowercase hex, are
 * passed as int literals because they cannot fit in one Java char. The 11 values that fit are
 * passed as char literals.
 */
package app.emoji;

import hani.momanii.supernova_emoji_library.emoji.Emojicon;

public final class TransportEmojis {

    /**
     * Rows are uneven: the first holds five entries (indices 0 to 4), the next seventeen hold six
     * each (5 to 106), and the last holds four (107 to 110). The array is shared by all readers,
     * and its elements stay writable even though the field is final.
     */
    public static final Emojicon[] emojis=new Emojicon[]{
            Emojicon.b(0x1f697), Emojicon.b(0x1f695), Emojicon.b(0x1f699), Emojicon.b(0x1f68c), Emojicon.b(0x1f68e),
            Emojicon.b(0x1f3ce), Emojicon.b(0x1f693), Emojicon.b(0x1f691), Emojicon.b(0x1f692), Emojicon.b(0x1f690), Emojicon.b(0x1f69a),
            Emojicon.b(0x1f69b), Emojicon.b(0x1f69c), Emojicon.b(0x1f3cd), Emojicon.b(0x1f6b2), Emojicon.b(0x1f6a8), Emojicon.b(0x1f694),
            Emojicon.b(0x1f68d), Emojicon.b(0x1f698), Emojicon.b(0x1f696), Emojicon.b(0x1f6a1), Emojicon.b(0x1f6a0), Emojicon.b(0x1f69f),
            Emojicon.b(0x1f68b), Emojicon.b(0x1f683), Emojicon.b(0x1f69d), Emojicon.b(0x1f684), Emojicon.b(0x1f685), Emojicon.b(0x1f688),
            Emojicon.b(0x1f69e), Emojicon.b(0x1f682), Emojicon.b(0x1f686), Emojicon.b(0x1f687), Emojicon.b(0x1f68a), Emojicon.b(0x1f689),
            Emojicon.b(0x1f681), Emojicon.b(0x1f6e9), Emojicon.a('\u2708'), Emojicon.b(0x1f6eb), Emojicon.b(0x1f6ec), Emojicon.a('\u26f5'),
            Emojicon.b(0x1f6e5), Emojicon.b(0x1f6a4), Emojicon.a('\u26f4'), Emojicon.b(0x1f6f3), Emojicon.b(0x1f680), Emojicon.b(0x1f6f0),
            Emojicon.b(0x1f4ba), Emojicon.a('\u2693'), Emojicon.b(0x1f6a7), Emojicon.a('\u26fd'), Emojicon.b(0x1f68f), Emojicon.b(0x1f6a6),
            Emojicon.b(0x1f6a5), Emojicon.b(0x1f3c1), Emojicon.b(0x1f6a2), Emojicon.b(0x1f3a2), Emojicon.b(0x1f3a0), Emojicon.b(0x1f3d7),
            Emojicon.b(0x1f301), Emojicon.b(0x1f5fc), Emojicon.b(0x1f3ed), Emojicon.a('\u26f2'), Emojicon.a('\ue446'), Emojicon.a('\u26f0'),
            Emojicon.b(0x1f3d4), Emojicon.b(0x1f5fb), Emojicon.b(0x1f30b), Emojicon.b(0x1f5fe), Emojicon.b(0x1f3d5), Emojicon.a('\u26fa'),
            Emojicon.b(0x1f3de), Emojicon.b(0x1f6e3), Emojicon.b(0x1f6e4), Emojicon.b(0x1f305), Emojicon.b(0x1f304), Emojicon.b(0x1f3dc),
            Emojicon.b(0x1f3d6), Emojicon.b(0x1f3dd), Emojicon.b(0x1f307), Emojicon.b(0x1f306), Emojicon.b(0x1f3d9), Emojicon.b(0x1f320),
            Emojicon.b(0x1f309), Emojicon.b(0x1f30c), Emojicon.b(0x1f386), Emojicon.b(0x1f387), Emojicon.a('\ue44c'), Emojicon.b(0x1f3d8),
            Emojicon.b(0x1f3f0), Emojicon.b(0x1f3ef), Emojicon.b(0x1f3df), Emojicon.b(0x1f5fd), Emojicon.b(0x1f3e0), Emojicon.b(0x1f3e1),
            Emojicon.b(0x1f3da), Emojicon.b(0x1f3e2), Emojicon.b(0x1f3ec), Emojicon.b(0x1f3e3), Emojicon.b(0x1f3e4), Emojicon.b(0x1f3e5),
            Emojicon.b(0x1f3e6), Emojicon.b(0x1f3e8), Emojicon.b(0x1f3ea), Emojicon.b(0x1f3eb), Emojicon.b(0x1f3e9), Emojicon.b(0x1f492),
            Emojicon.b(0x1f3db), Emojicon.a('\u26ea'), Emojicon.b(0x1f54c), Emojicon.b(0x1f54b)
    };
}
