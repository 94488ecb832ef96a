// Stand-in for Tensura's OverlayElement: one element of its HUD, with its box and its renderer.
package io.github.manasmods.tensura.client.screen.widgets;

public class OverlayElement {
    private Runnable renderer = () -> {};
    private float scale = 1.0F;
    private float width;
    private float height;
    private float posX;
    private float posY;

    public void setRenderer(Runnable renderer) { this.renderer = renderer; }
    public void render() { renderer.run(); }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public float getPosX() { return posX; }
    public void setPosX(float posX) { this.posX = posX; }
    public float getPosY() { return posY; }
    public void setPosY(float posY) { this.posY = posY; }
}
