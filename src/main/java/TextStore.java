/**
 * Looks up strings by id in TextCache, whose bucket arrays hold keys, values and loaded flags side
 * by side. On a miss, getText reads the string through MainGameCanvas.readText and stores it,
 * rebuilding the arrays first if clearStore dropped them. removeText empties a value but keeps its
 * key, so the next getText reloads the string into the same slot. initStore sets the bucket count,
 * which clearStore leaves unchanged.
 */
public final class TextStore {

    public static void initStore() {
        // 673 buckets, each starting empty and growing by one entry at a time.
        TextCache.keys = new int[673][];
        TextCache.values = new Object[673][];
        TextCache.loaded = new boolean[673][];
        TextCache.bucketCount = 673;
    }

    public static String getText(int textId) {
        // Ids -1 and -2 are rejected with a warning and give null, never a lookup.
        if(textId == -1 || textId == -2) {
            System.err
               .println((new StringBuffer())
                          .append("Warning: TID invalid or not included : ")
                          .append(textId).append(" (TextStore.get(int textID))")
                          .toString());
            return null;
        }
        String s;
        if((s = (String)TextCache.get(textId)) == null) {
            if(TextCache.get(textId) == null) {
                String s1 = MainGameCanvas.readText(textId);
                // After clearStore the arrays are rebuilt with the bucket count kept from
                // initStore.
                if(TextCache.keys == null || TextCache.values == null || TextCache.loaded == null) {
                    TextCache.keys = new int[TextCache.bucketCount][];
                    TextCache.values = new Object[TextCache.bucketCount][];
                    TextCache.loaded = new boolean[TextCache.bucketCount][];
                }
                int k = TextCache.bucketOf(textId);
                int j1;
                // A key that is still present, as after removeText, gets its value back in place.
                if((j1 = TextCache.indexOf(k, textId)) != -1)
                    TextCache.values[k][j1] = s1;
                else {
                    if(TextCache.keys[k] != null) {
                        boolean flag = false;
                        for(int i1 = 0; i1 < TextCache.keys[k].length; i1++)
                            if(TextCache.keys[k][i1] == textId) {
                                TextCache.values[k][i1] = s1;
                                TextCache.loaded[k][i1] = true;
                                flag = true;
                                break;
                            }

                        if(!flag) {
                            // A new id is appended by copying the bucket into arrays one element
                            // longer, so each insert costs the bucket's current length.
                            int j2 = (TextCache.keys[k]).length;
                            int l2 = (TextCache.values[k]).length;
                            int j3 = (TextCache.loaded[k]).length;
                            int ai[] = new int[j2 + 1];
                            Object aobj2[] = new Object[l2 + 1];
                            boolean aflag1[] = new boolean[j3 + 1];
                            for(int k3 = 0; k3 < (TextCache.keys[k]).length; k3++) {
                                ai[k3] = TextCache.keys[k][k3];
                                aobj2[k3] = TextCache.values[k][k3];
                                aflag1[k3] = TextCache.loaded[k][k3];
                            }

                            ai[ai.length - 1] = textId;
                            aobj2[aobj2.length - 1] = s1;
                            aflag1[aobj2.length - 1] = true;
                            TextCache.keys[k] = ai;
                            TextCache.values[k] = aobj2;
                            TextCache.loaded[k] = aflag1;
                        }
                    } else {
                        // The first id in a bucket gets one-element arrays.
                        TextCache.keys[k] = new int[1];
                        TextCache.keys[k][0] = textId;
                        TextCache.values[k] = new Object[1];
                        TextCache.values[k][0] = s1;
                        TextCache.loaded[k] = new boolean[1];
                        TextCache.loaded[k][0] = true;
                    }
                }
            }
            // The result is read back through the cache, so a null from readText is stored and
            // returned as null.
            s = (String)TextCache.get(textId);
        }
        return s;
    }

    public static void removeText(int textId, boolean flag) {
        if(textId == -1 || textId == -2)
            return;
        int i;
        int j;
        // Only the value is emptied; the key and its slot stay.
        if(TextCache.values != null && (j = TextCache.indexOf(i = TextCache.bucketOf(textId), textId)) >= 0)
            TextCache.values[i][j] = null;
    }

    public static void clearStore(boolean flag) {
        if(TextCache.values != null) {
            for(int i = 0; i < TextCache.keys.length; i++)
                if(TextCache.values[i] != null) {
                    for(int j = 0; j < TextCache.values[i].length; j++) {
                        // Every entry is emptied and every key zeroed before all three arrays are
                        // dropped.
                        TextCache.values[i][j] = null;
                        TextCache.keys[i][j] = 0;
                        TextCache.loaded[i][j] = true;
                    }

                }

            TextCache.values = null;
            TextCache.keys = null;
            TextCache.loaded = null;
        }
    }
}
