package pl.cydaro.playerflair.client;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import pl.cydaro.playerflair.GameHarness;

/** Teksty z ostatniej klatki gry (werb {@code shot}): wiersze "x,y tekst". */
public final class Gui {

    /** Zapisuje klatkę do pliku w katalogu gry i zwraca narysowane w niej teksty. */
    public static List<String> shot(GameHarness h, String file) throws InterruptedException {
        int n = h.lines().size();
        h.send("shot " + file);
        h.awaitLine("[shot] ");
        return h.lines().subList(n, h.lines().size()).stream()
                .filter(l -> l.startsWith("[text] ")).map(l -> l.substring(7)).toList();
    }

    public static List<String> shot(GameHarness h) throws InterruptedException {
        return shot(h, "shot.png");
    }

    /** Teksty zaczynające się w wierszu y i w kolumnach x0..x1-1, od lewej, złączone spacją. */
    public static String at(List<String> texts, int x0, int x1, int y) {
        return texts.stream().map(t -> t.split("[, ]", 3))
                .filter(p -> Integer.parseInt(p[1]) == y && Integer.parseInt(p[0]) >= x0 && Integer.parseInt(p[0]) < x1)
                .sorted(Comparator.comparingInt(p -> Integer.parseInt(p[0]))).map(p -> p[2])
                .reduce((a, b) -> a + " " + b).orElse("");
    }

    /** Miejsce (x, y) pierwszego tekstu równego {@code text}. */
    public static int[] find(List<String> texts, String text) {
        return texts.stream().map(t -> t.split("[, ]", 3)).filter(p -> p[2].equals(text))
                .flatMap(p -> Stream.of(new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])}))
                .findFirst().orElseThrow(() -> new AssertionError("No text \"" + text + "\" in " + texts));
    }

    /** Glif i-tego tagu z {@link #startWithTags}. */
    public static String glyph(int i) {
        return new String(Character.toChars(0xE000 + i));
    }

    /**
     * Gra z zalogowanym Alexem i podmienionym katalogiem tagów panelu: emoji cosmic, smile, smirk,
     * e03..e49 (kodpunkty 0xE000 + i), rangowy vip (0xE100) i inny heart (0xE101).
     */
    public static GameHarness startWithTags() throws Exception {
        GameHarness h = GameHarness.start();
        h.send("login Alex");
        h.awaitLine("Własne dane");
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < 52; i++) {
            String slug = i == 0 ? "cosmic" : i == 1 ? "smile" : i == 2 ? "smirk" : i == 50 ? "vip" : i == 51 ? "heart" : String.format("e%02d", i);
            String category = i == 50 ? "rank" : i == 51 ? "other" : "emoji";
            json.append(i == 0 ? "" : ",").append(String.format("{\"slug\":\"%s\",\"name\":\"%s\",\"category\":\"%s\",\"codepoint\":%d,\"image\":\"/files/tags/smile.png\"}",
                    slug, slug, category, i < 50 ? 0xE000 + i : 0xE100 + i - 50));
        }
        java.nio.file.Files.writeString(h.dataDir.resolve("tags.json"), json.append("]"));
        h.send("console playerflair reload");
        h.awaitLine("Otrzymano katalog tagów: 52");
        return h;
    }

    private Gui() {}
}
