package cz.dorvezo.softphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;

/**
 * Tells what to enter in the shop on a PC: its address and this phone's login code.
 */
public class BuyWithPCActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buy_with_pc);

        ((TextView)findViewById(R.id.buy_with_pc_url)).setText(Settings.shopUrl);
        ((TextView)findViewById(R.id.buy_with_pc_login)).setText(Shop.getLogin(Shop.getImei()));
    }
}
