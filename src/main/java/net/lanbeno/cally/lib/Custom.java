/*
 * Display settings made of three color ints, a title and a speech template; the no-arg constructor
 * defaults the texts through init, and the copy constructor copies every field.
 */
package net.lanbeno.cally.lib;

public class Custom implements InitObject {

    public int colorBack = 0x354C3C;
    public int colorFront = 0xDEA450;
    public int colorText = 0x000000;
    public String textTitle;
    public String textTTS;

    public Custom() {
        init();
    }

    /**
     * Copies without calling init, so null texts in the source stay null in the copy.
     */
    public Custom(Custom c) {
        colorBack = c.colorBack;
        colorFront = c.colorFront;
        colorText = c.colorText;
        textTitle = c.textTitle;
        textTTS = c.textTTS;
    }

    public void init() {
        if (textTitle == null) { textTitle = "주문번호"; }
        // The template keeps a {0} placeholder, and nothing in this class fills it.
        if (textTTS == null) { textTTS = "{0}번 고객님 주문하신 메뉴 나왔습니다."; }
    }

}
