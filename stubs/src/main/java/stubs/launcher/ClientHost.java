// Stand-in for the Minecraft client's host side: the launcher drives the client through it.
package stubs.launcher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * Drives the stub client headlessly. It connects or disconnects a local player, runs queued tasks,
 * posts client ticks and renders frames to an offscreen image. The text verbs (key, type, click,
 * release, drag, scroll, shot) become screen input or a saved PNG.
 */
public final class ClientHost {
    /**
     * The GUI size is fixed here; Minecraft scales its GUI from the window size and the GUI scale
     * option.
     */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    /** The key mappings registered through RegisterKeyMappingsEvent (the game's options). */
    private static final List<KeyMapping> KEYS = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> KEY_CODES = new HashMap<>();
    private static double mouseX, mouseY;
    private static BufferedImage lastFrame = new BufferedImage(GUI_WIDTH, GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private static List<String> lastTexts = List.of();
    private static String lastRenderError;

    static {
        for (char c = 'A'; c <= 'Z'; c++) KEY_CODES.put(String.valueOf(c), GLFW.GLFW_KEY_A + c - 'A');
        for (char c = '0'; c <= '9'; c++) KEY_CODES.put(String.valueOf(c), GLFW.GLFW_KEY_0 + c - '0');
        KEY_CODES.putAll(Map.of("SPACE", GLFW.GLFW_KEY_SPACE, "SLASH", GLFW.GLFW_KEY_SLASH,
                "ESCAPE", GLFW.GLFW_KEY_ESCAPE, "ENTER", GLFW.GLFW_KEY_ENTER, "TAB", GLFW.GLFW_KEY_TAB,
                "BACKSPACE", GLFW.GLFW_KEY_BACKSPACE, "DELETE", GLFW.GLFW_KEY_DELETE,
                "KP_ENTER", GLFW.GLFW_KEY_KP_ENTER, "HOME", GLFW.GLFW_KEY_HOME, "END", GLFW.GLFW_KEY_END));
        KEY_CODES.putAll(Map.of("LEFT", GLFW.GLFW_KEY_LEFT, "RIGHT", GLFW.GLFW_KEY_RIGHT,
                "UP", GLFW.GLFW_KEY_UP, "DOWN", GLFW.GLFW_KEY_DOWN));
    }

    public static void start(File gameDir) {
        System.setProperty("java.awt.headless", "true");
        new Minecraft(gameDir);
    }

    public static void registerKeyMappings(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent(KEYS));
    }

    public static void connect(String name, UUID id) {
        Minecraft mc = Minecraft.getInstance();
        GameProfile profile = new GameProfile(id, name);
        mc.player = new LocalPlayer(profile);
        mc.setConnection(new ClientPacketListener(profile));
        mc.knownPlayers().add(0, mc.player);
    }

    public static void disconnect() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        if (mc.screen != null) mc.setScreen(null);
        mc.player = null;
        mc.setConnection(null);
        mc.knownPlayers().clear();
        for (KeyMapping k : KEYS) while (k.consumeClick()) { }
    }

    public static void setPermissionLevel(int level) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.setPermissionLevel(level);
    }

    public static void otherJoined(String name, UUID id) {
        otherLeft(id);
        Minecraft.getInstance().knownPlayers().add(new RemotePlayer(new GameProfile(id, name)));
    }

    public static void otherLeft(UUID id) {
        Minecraft mc = Minecraft.getInstance();
        mc.knownPlayers().removeIf(p -> p != mc.player && p.getUUID().equals(id));
    }

    public static void runTasks() { Minecraft.getInstance().runTasks(); }

    public static void tick() { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }

    /** Draws one frame: the world's backdrop, the open screen, then ScreenEvent.Render.Post. */
    public static void renderFrame() {
        Minecraft mc = Minecraft.getInstance();
        BufferedImage img = new BufferedImage(GUI_WIDTH, GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D bg = img.createGraphics();
        bg.setColor(new Color(mc.player != null ? 0xFF5A7FA8 : 0xFF202020, true));
        bg.fillRect(0, 0, GUI_WIDTH, GUI_HEIGHT);
        bg.dispose();
        GuiGraphics g = new GuiGraphics(img);
        Screen screen = mc.screen;
        try {
            if (screen != null) {
                int mx = (int) mouseX, my = (int) mouseY;
                // The partial tick is always 0 here; Minecraft passes the fraction of a tick that
                // has passed since the last one.
                screen.render(g, mx, my, 0f);
                // Only Render.Post is posted; Minecraft also posts the cancellable
                // ScreenEvent.Render.Pre before drawing the screen.
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, mx, my, 0f));
            }
            g.flush();
            lastRenderError = null;
        } catch (RuntimeException e) {
            // Reported once, not on every frame while it keeps failing.
            if (!e.toString().equals(lastRenderError)) {
                lastRenderError = e.toString();
                System.err.println("Error rendering screen: " + e);
                e.printStackTrace();
            }
        }
        lastFrame = img;
        lastTexts = List.copyOf(g.texts());
    }

    public static void registerVerbs(Map<String, Consumer<String>> verbs) {
        verbs.put("key", ClientHost::key);
        verbs.put("type", ClientHost::type);
        verbs.put("click", rest -> mouse(rest, 0));
        verbs.put("release", rest -> mouse(rest, 1));
        verbs.put("drag", rest -> mouse(rest, 2));
        verbs.put("scroll", rest -> mouse(rest, 3));
        verbs.put("shot", ClientHost::shot);
    }

    /** With no screen open the key reaches the key mappings (T, SLASH open chat); else the screen. */
    private static void key(String name) {
        String upper = name.trim().toUpperCase(Locale.ROOT);
        Integer code = KEY_CODES.get(upper);
        if (code == null) { Launcher.out("Unknown key: " + name); return; }
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        if (screen == null) {
            for (KeyMapping k : KEYS) {
                if (k.getKey().getValue() == code && k.getKeyConflictContext().isActive()) k.click();
            }
            // Chat opens on fixed T and slash keys here; Minecraft uses the rebindable chat and
            // command key mappings.
            if (mc.player != null && code == GLFW.GLFW_KEY_T) mc.setScreen(new ChatScreen(""));
            else if (mc.player != null && code == GLFW.GLFW_KEY_SLASH) mc.setScreen(new ChatScreen("/"));
        } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, code, 0, 0)).isCanceled()) {
            // The scan code and modifiers are always 0, and no KeyPressed.Post follows; Minecraft
            // passes the real values and posts Post after the screen.
            screen.keyPressed(code, 0, 0);
        }
    }

    private static void type(String text) {
        for (char c : text.toCharArray()) {
            Screen screen = Minecraft.getInstance().screen;
            if (screen == null) return;
            // The modifiers are always 0 and no CharacterTyped.Post follows, unlike Minecraft.
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(screen, c, 0)).isCanceled()) {
                screen.charTyped(c, 0);
            }
        }
    }

    /** click X Y [BUTTON] (0), release X Y [BUTTON] (1), drag X Y DX DY (2), scroll X Y DELTA (3). */
    private static void mouse(String rest, int action) {
        String[] a = rest.trim().split("\\s+");
        double x, y;
        try {
            x = Double.parseDouble(a[0]);
            y = Double.parseDouble(a[1]);
        } catch (RuntimeException e) {
            Launcher.out("Usage: click|release X Y [BUTTON], drag X Y DX DY, scroll X Y DELTA");
            return;
        }
        mouseX = x;
        mouseY = y;
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return;
        int button = action < 2 && a.length > 2 ? Integer.parseInt(a[2]) : 0;
        switch (action) {
            case 0 -> {
                // No MouseButtonPressed.Post follows the screen's handling; release and drag post
                // no events here, unlike Minecraft.
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) {
                    screen.mouseClicked(x, y, button);
                }
            }
            case 1 -> screen.mouseReleased(x, y, button);
            case 2 -> screen.mouseDragged(x, y, 0, Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            default -> {
                double delta = Double.parseDouble(a[2]);
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, 0, delta)).isCanceled()) {
                    screen.mouseScrolled(x, y, 0, delta);
                }
            }
        }
    }

    /** Saves the last frame at twice its size (a relative FILE goes into the game directory), prints each text drawn in it with its place, then the file. */
    private static void shot(String file) {
        BufferedImage big = new BufferedImage(GUI_WIDTH * 2, GUI_HEIGHT * 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = big.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(lastFrame, 0, 0, GUI_WIDTH * 2, GUI_HEIGHT * 2, null);
        g.dispose();
        File out = new File(file.trim());
        if (!out.isAbsolute()) out = new File(Minecraft.getInstance().gameDirectory, file.trim());
        try {
            out.getParentFile().mkdirs();
            ImageIO.write(big, "png", out);
        } catch (IOException e) {
            Launcher.out("[shot] failed: " + e.getMessage());
            return;
        }
        for (String t : lastTexts) Launcher.out("[text] " + t);
        Launcher.out("[shot] " + out.getPath() + " " + big.getWidth() + "x" + big.getHeight());
    }

    private ClientHost() {}
}
