/*
 * Menu for one question group whose code arrives in KEY_GROUP_CODE: it titles the screen, shows
 * one button per used category, and offers starting a test, browsing all or one category's
 * questions, and buying the full version. The groupCode and usedCategories fields set in onCreate
 * are shared by every handler, and the category button handlers index usedCategories by position.
 * Purchasing is not done here: purchaseApp returns RESULT_OK with a purchase flag and the group
 * code to the caller and finishes, also when a test run reports such a request back.
 */
package cz.raltaria.profesak.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.json.Question;

public class ChooseActionActivity extends FragmentActivity {

    /**
     * Extra key for the group code, also put on the intents this activity starts for the test run
     * and the question list.
     */
    public static final String KEY_GROUP_CODE = "ChooseActionActivity.groupCode";
    /**
     * Extra key for the category code handed to the question list.
     */
    public static final String KEY_CATEGORY = "ActivityQuestionList.categoryKey";

    /**
     * Request codes for the started activities; onActivityResult inspects the result only for
     * ACTIVITY_RUN_TEST.
     */
    private static final int ACTIVITY_RUN_TEST = 10011;
    private static final int ACTIVITY_QUESTIOM_LIST = 10012;

    private int groupCode = -1;
    /**
     * Category codes of the group in button order: element i belongs to button i+1.
     */
    private int[] usedCategories = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_action);
        readPreferences();
        LanguageHelper.onCreate(this);

        Bundle extras = getIntent().getExtras();
        groupCode = extras.getInt(KEY_GROUP_CODE);
        usedCategories = Question.getUsedCategories(groupCode);

        setTitle();
        setButtons();
        setPurchaseButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-reads the licence state after any returning activity, so the purchase area reflects
        // it.
        setPurchaseButton();
        if (requestCode == ACTIVITY_RUN_TEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A test run that returned the purchase flag is passed on to this activity's
                // caller through purchaseApp.
                if (data.hasExtra("ActivityMain.purchase")){
                    purchaseApp();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        dismissActivity();
    }

    public void onBackButtonPressed(View v) {
        dismissActivity();
    }

    public void onStartTestPressed(View v) {
        openRunTestActivity();
    }

    public void onQuestionAllPressed(View v) {
        // CAT_ALL lists all questions of the group.
        showCategory(Question.CAT_ALL);
    }

    public void onCategory1Pressed(View v) {
        // Each category handler indexes usedCategories by button position; setButtons hides
        // buttons beyond its length, so only visible buttons reach a valid index.
        showCategory(usedCategories[0]);
    }

    public void onCategory2Pressed(View v) {
        showCategory(usedCategories[1]);
    }

    public void onCategory3Pressed(View v) {
        showCategory(usedCategories[2]);
    }

    public void onCategory4Pressed(View v) {
        showCategory(usedCategories[3]);
    }

    public void onCategory5Pressed(View v) {
        showCategory(usedCategories[4]);
    }

    public void onCategory6Pressed(View v) {
        showCategory(usedCategories[5]);
    }

    public void onCategory7Pressed(View v) {
        showCategory(usedCategories[6]);
    }

    public void onCategory8Pressed(View v) {
        showCategory(usedCategories[7]);
    }

    public void onCategory9Pressed(View v) {
        showCategory(usedCategories[8]);
    }

    public void onCategory10Pressed(View v) {
        showCategory(usedCategories[9]);
    }

    public void onCategory11Pressed(View v) {
        showCategory(usedCategories[10]);
    }

    public void onCategory12Pressed(View v) {
        showCategory(usedCategories[11]);
    }

    public void onRightButtonPressed(View v) {

    }

    public void onPurchasePressed(View v) {
        purchaseApp();
    }

    private void readPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean keepScreenOn = sharedPref.getBoolean("ActivityMain.keepScreenOn", false);
        ActivityMain.setKeepScreenOn(this, keepScreenOn);
    }

    private void dismissActivity() {
        finish();
    }

    private void setTitle() {
        TextView tv = (TextView) findViewById(R.id.titleName);
        String titleStr = Question.getGroupNameShortString(this, groupCode);
        tv.setText(titleStr);
        ImageView iv = (ImageView) findViewById(R.id.groupIcon);
        iv.setImageResource(Question.getGroupIconResId(groupCode));
    }

    private void openRunTestActivity() {
        try {
            Intent i = new Intent(this, ActivityRunTest.class);
            i.putExtra(ChooseActionActivity.KEY_GROUP_CODE, groupCode);
            startActivityForResult(i, ACTIVITY_RUN_TEST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCategory(int category) {
        try {
            Intent i = new Intent(this, ActivityQuestionList.class);
            i.putExtra(KEY_CATEGORY, category);
            i.putExtra(KEY_GROUP_CODE, groupCode);
            startActivityForResult(i, ACTIVITY_QUESTIOM_LIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A full licence for the group hides the purchase button; otherwise the button, the remaining
     * test count from Licence.getRemainingTestNum with -1, and the list of groups to buy are
     * shown, and the price lookup starts.
     */
    private void setPurchaseButton() {
        if (Licence.isFullVersion(groupCode)) {
            LinearLayout purchaseButton = (LinearLayout) findViewById(R.id.purchaseButton);
            purchaseButton.setVisibility(View.GONE);
        } else {
            LinearLayout purchaseButton = (LinearLayout) findViewById(R.id.purchaseButton);
            purchaseButton.setVisibility(View.VISIBLE);
            LanguageHelper.getLanguage();
            TextView tv = (TextView) findViewById(R.id.remainingTests);
            tv.setVisibility(View.VISIBLE);
            int remainingTestNum = Licence.getRemainingTestNum(this, -1);
            tv.setText(getString(R.string.remaining_tests) + " " + remainingTestNum);
            tv = (TextView) findViewById(R.id.groupsToBuy);
            String groupList = Question.getPurchaseGroupsListString(this, LanguageHelper.getLocaleAbbreviation(), groupCode);
            tv.setText(groupList);
            setPriceAsync();
        }
    }

    private void purchaseApp() {
        Intent result = new Intent();
        // Uses the same "ActivityMain.purchase" key that onActivityResult checks, so the request
        // can pass through nested activities.
        result.putExtra("ActivityMain.purchase", true);
        result.putExtra("ActivityMain.groupCode", groupCode);
        setResult(RESULT_OK, result);
        dismissActivity();
    }

    private void setButtons() {
        // Counts the labelled buttons so that with only one category the all-questions button is
        // hidden.
        int buttonNum = 0;
        for (int i = 0; i < Question.MAX_CATEGORIES_IN_GROUP; i++) {
            int buttonId = getButtonResId(i);
            TextView b = (TextView) findViewById(buttonId);
            if (i < usedCategories.length) {
                buttonNum++;
                b.setText(Question.getCategoryString(this, usedCategories[i]));
            } else {
                b.setVisibility(View.GONE);
            }
        }
        if (buttonNum == 1) {
            TextView b = (TextView) findViewById(R.id.buttonAll);
            b.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the price at once when ActivityMain already has it; otherwise a worker thread checks
     * again after 500 ms and once more after another 1500 ms, then gives up and leaves the label
     * unchanged.
     */
    private void setPriceAsync() {
        if (!ActivityMain.getPriceString().isEmpty()) {
            setPrice();
        } else {
            Thread t = new Thread() {
                public void run() {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!ActivityMain.getPriceString().isEmpty()) {
                        setPrice();
                    } else {
                        try {
                            sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!ActivityMain.getPriceString().isEmpty()) {
                            setPrice();
                        }
                    }
                }
            };

            t.start();
        }
    }

    private void setPrice() {
        // setPrice may run on the worker thread, so the text update is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tv = (TextView) findViewById(R.id.buyFor);
                tv.setText(getString(R.string.in_app_purchases_for) + " " + ActivityMain.getPriceString());
            }
        });
    }

    /**
     * Maps button index 0..11 to that category button's id and any other index to -1.
     */
    private int getButtonResId(int num) {
        int buttonId = -1;
        switch (num) {
            case 0:
                buttonId = R.id.buttonCat1;
                break;
            case 1:
                buttonId = R.id.buttonCat2;
                break;
            case 2:
                buttonId = R.id.buttonCat3;
                break;
            case 3:
                buttonId = R.id.buttonCat4;
                break;
            case 4:
                buttonId = R.id.buttonCat5;
                break;
            case 5:
                buttonId = R.id.buttonCat6;
                break;
            case 6:
                buttonId = R.id.buttonCat7;
                break;
            case 7:
                buttonId = R.id.buttonCat8;
                break;
            case 8:
                buttonId = R.id.buttonCat9;
                break;
            case 9:
                buttonId = R.id.buttonCat10;
                break;
            case 10:
                buttonId = R.id.buttonCat11;
                break;
            case 11:
                buttonId = R.id.buttonCat12;
                break;
        }
        return buttonId;
    }
}
