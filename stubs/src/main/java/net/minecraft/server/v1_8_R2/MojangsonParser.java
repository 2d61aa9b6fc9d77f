// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.MojangsonParser: reads the Mojangson that NBT toString writes.
package net.minecraft.server.v1_8_R2;

public class MojangsonParser {
    private final String s;
    private int pos;

    private MojangsonParser(String s) { this.s = s; }

    public static NBTTagCompound parse(String s) {
        MojangsonParser p = new MojangsonParser(s.trim());
        NBTBase tag = p.value();
        p.skip();
        // Failures throw the unchecked IllegalArgumentException here, while the real 1.8
        // MojangsonParser.parse declares and throws the checked MojangsonParseException, so a
        // caller's catch for that exception never fires against this stub.
        if (!(tag instanceof NBTTagCompound) || p.pos < p.s.length()) throw new IllegalArgumentException("Invalid tag encountered: " + s);
        return (NBTTagCompound) tag;
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private boolean take(char c) {
        skip();
        if (pos < s.length() && s.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) throw new IllegalArgumentException("Expected '" + c + "' at " + pos + ": " + s);
    }

    private NBTBase value() {
        if (take('{')) {
            NBTTagCompound tag = new NBTTagCompound();
            while (!take('}')) {
                String key = word();
                expect(':');
                tag.set(key, value());
                if (!take(',')) {
                    expect('}');
                    break;
                }
            }
            return tag;
        }
        if (take('[')) {
            NBTTagList list = new NBTTagList();
            while (!take(']')) {
                int mark = pos;
                String index = word();
                if (!index.matches("\\d+") || !take(':')) pos = mark;
                list.add(value());
                if (!take(',')) {
                    expect(']');
                    break;
                }
            }
            return list;
        }
        skip();
        if (pos < s.length() && s.charAt(pos) == '"') return new NBTTagString(word());
        String w = word();
        try {
            char last = w.isEmpty() ? ' ' : Character.toLowerCase(w.charAt(w.length() - 1));
            String n = w.substring(0, Math.max(0, w.length() - 1));
            if (last == 'b' && n.matches("-?\\d+")) return new NBTTagNumber(Byte.parseByte(n));
            if (last == 's' && n.matches("-?\\d+")) return new NBTTagNumber(Short.parseShort(n));
            if (last == 'l' && n.matches("-?\\d+")) return new NBTTagNumber(Long.parseLong(n));
            if (last == 'f') return new NBTTagNumber(Float.parseFloat(n));
            if (last == 'd') return new NBTTagNumber(Double.parseDouble(n));
            if (w.matches("-?\\d+")) return new NBTTagNumber(Integer.parseInt(w));
            if (w.matches("-?\\d*\\.\\d+([eE]-?\\d+)?|-?\\d+[eE]-?\\d+")) return new NBTTagNumber(Double.parseDouble(w));
        } catch (NumberFormatException e) {
        }
        if (w.equals("true") || w.equals("false")) return new NBTTagNumber((byte) (w.equals("true") ? 1 : 0));
        return new NBTTagString(w);
    }

    // a quoted string, or text up to the next delimiter
    private String word() {
        skip();
        StringBuilder b = new StringBuilder();
        if (pos < s.length() && s.charAt(pos) == '"') {
            for (pos++; pos < s.length() && s.charAt(pos) != '"'; pos++) b.append(s.charAt(pos) == '\\' && pos + 1 < s.length() ? s.charAt(++pos) : s.charAt(pos));
            expect('"');
            return b.toString();
        }
        while (pos < s.length() && ",:[]{}".indexOf(s.charAt(pos)) < 0) b.append(s.charAt(pos++));
        return b.toString().trim();
    }
}
