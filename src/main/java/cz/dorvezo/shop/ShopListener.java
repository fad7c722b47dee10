package cz.dorvezo.shop;

import java.util.List;

/**
 * Progress and results of Shop.hasBought, in this order: onLocalCheckStart, onLocalResult,
 * onServerCheckStart, onServerResult, onResult. All are called on the main thread.
 */
public interface ShopListener {

    public void onLocalCheckStart();

    /**
     * What the device itself knows about the purchase.
     */
    public void onLocalResult(boolean bought, List<String> addons, List<String> pending);

    public void onServerCheckStart();

    /**
     * What the shop's server answered; not bought when it could not be reached.
     */
    public void onServerResult(boolean bought, List<String> addons, List<String> pending);

    /**
     * The final answer.
     */
    public void onResult(boolean bought);
}
