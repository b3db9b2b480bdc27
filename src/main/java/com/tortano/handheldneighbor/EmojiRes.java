package com.tortano.handheldneighbor;

import com.blzx.luoanda.R;

/**
 * 表情资源，字段名emoji_N对应文本中的表情编号N
 */
public class EmojiRes {

    public static class EmojiDrawable {
        public static final int emoji_1 = R.drawable.emoji_1;
        public static final int emoji_2 = R.drawable.emoji_2;
        public static final int emoji_3 = R.drawable.emoji_3;
        public static final int emoji_4 = R.drawable.emoji_4;
        public static final int emoji_5 = R.drawable.emoji_5;
        public static final int emoji_6 = R.drawable.emoji_6;
        public static final int emoji_7 = R.drawable.emoji_7;
        public static final int emoji_8 = R.drawable.emoji_8;
    }
}
