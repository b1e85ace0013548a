package com.pribevel.wechatrestore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.utils.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * A file opened with or shared to the app: the conversion chooser, unsupported and missing files,
 * and the login asked for before a conversion.
 */
@RunWith(RobolectricTestRunner.class)
public class FileIntentTest extends AppTestSupport {

    /**
     * A fresh folder for each test, so a file made with newFile really exists, while a File that
     * is only named under the root does not.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
    }

    static Intent send(File file, String type) {
        // A share carries the file in EXTRA_STREAM, not in the data uri, with the given MIME type.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /**
     * Picks the chooser's item at index and returns the intent that opened the conversion screen.
     */
    static Intent choose(StartActivity activity, int index) {
        // The selection must be set before the positive button is clicked, because that button
        // confirms whatever index is selected.
        MaterialDialog chooser = (MaterialDialog) latestDialog();
        chooser.setSelectedIndex(index);
        click(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the next intent, or null.
        Intent convert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConvertFileSelectActivity.class.getName(), convert.getComponent().getClassName());
        return convert;
    }

    @Test
    public void openedDocumentOffersOtherToPdfAndOpensConversion() throws Exception {
        // A non-ASCII name, whose absolute path must reach EXTRA_PATHS unchanged.
        File docx = folder.newFile("报告.docx");
        StartActivity activity = launchThroughPermissions(view(docx), true);
        assertEquals(Arrays.asList(activity.other2pdf), ((MaterialDialog) latestDialog()).getItems());

        // Index 0 of the chooser for a .docx gives WORD_TO_PDF.
        Intent convert = choose(activity, 0);
        assertEquals(AbilityEnum.WORD_TO_PDF, convert.getSerializableExtra(ConvertFileSelectActivity.EXTRA_ABILITY));
        assertEquals(Collections.singletonList(docx.getAbsolutePath()), convert.getStringArrayListExtra(ConvertFileSelectActivity.EXTRA_PATHS));
        // The conversion screen built from that intent shows the ability's name, a line break and
        // then the path.
        ViewGroup content = Robolectric.buildActivity(ConvertFileSelectActivity.class, convert).setup().get().findViewById(android.R.id.content);
        assertEquals("WORD_TO_PDF\n" + docx.getAbsolutePath(), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void sharedPdfOffersPdfToOther() throws Exception {
        File pdf = folder.newFile("scan.pdf");
        StartActivity activity = launchThroughPermissions(send(pdf, "application/pdf"), true);
        assertEquals(Arrays.asList(activity.pdf2other), ((MaterialDialog) latestDialog()).getItems());
        // Index 3 of the PDF chooser gives PDF_TO_IMAGE.
        assertEquals(AbilityEnum.PDF_TO_IMAGE, choose(activity, 3).getSerializableExtra(ConvertFileSelectActivity.EXTRA_ABILITY));
    }

    @Test
    public void unsupportedFileDialogNamesExtensionsAndClosesScreen() throws Exception {
        StartActivity activity = launchThroughPermissions(view(folder.newFile("notes.xyz")), false);
        assertTrue(dialogText().contains("暂时不支持.xyz文件转换"));
        // The supported extensions follow the last line break of the message.
        assertTrue(dialogText().endsWith("\n" + activity.getAllSupportFileExtensions()));
        click(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingFileShowsNoPathDialog() {
        // The file is named but never created, and the dialog says that no file path was obtained.
        launchThroughPermissions(view(new File(folder.getRoot(), "gone.docx")), false);
        assertTrue(dialogText().contains("没有获取到文件路径"));
    }

    @Test
    public void fileSharedBeforeLoginAsksForPermissionThenOffersChooser() throws Exception {
        // The same intent is launched three times, and login is reset only before each test, so a
        // refusal leaves no login and the next launch asks again.
        Intent share = send(folder.newFile("photo.jpg"), "image/jpeg");
        StartActivity declined = launchThroughPermissions(share, false);
        assertTrue(dialogText().startsWith("使用转换功能需授权"));
        click(BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());

        // Here the alert is accepted, but Android's request is refused, which also closes the
        // screen.
        StartActivity refused = launchThroughPermissions(share, false);
        click(BUTTON_POSITIVE);
        answerPermissionRequest(refused, false);
        assertTrue(refused.isFinishing());

        StartActivity granted = launchThroughPermissions(share, false);
        click(BUTTON_POSITIVE);
        answerPermissionRequest(granted, true);
        // Only a granted request logs in; the chooser for a .jpg then lists other2pdf.
        assertTrue(WxRApplication.isLogin());
        assertEquals(Arrays.asList(granted.other2pdf), ((MaterialDialog) latestDialog()).getItems());
    }

    @Test
    public void okLoginResultProcessesIntentAgain() {
        StartActivity activity = launchThroughPermissions(StartFlowTest.LAUNCHER, false);
        // Clears the intent started by the first launch, so the checks below see only what
        // onActivityResult starts.
        shadowOf(activity).getNextStartedActivity();
        // A cancelled result with this request code starts nothing; only RESULT_OK runs the intent
        // again, which for this launch opens MainActivity.
        activity.onActivityResult(102, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onActivityResult(102, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void extensionsMatchWhateverTheirCase() {
        // lastIndexOf finds the dot before "DOCX", and the result is lower-cased, so "A.B.DOCX"
        // gives ".docx"; "README" has no dot and gives "".
        assertEquals(".docx", FileUtil.getFileExtension("A.B.DOCX"));
        assertEquals("", FileUtil.getFileExtension("README"));
        // The query yields no path, so the uri's own path "/doc/1.pdf" is used, and no such file
        // exists.
        assertFalse(FileUtil.getFileFromUri(Uri.parse("content://nowhere/doc/1.pdf"), WxRApplication.getContext()).exists());
        // ".pdf" appears four times because the list holds the source extensions of every
        // AbilityEnum constant, in enum order, with duplicates kept: PDF_TO_WORD, PDF_TO_EXCEL,
        // PDF_TO_PPT and PDF_TO_IMAGE each add it.
        assertEquals(".doc,.docx,.xls,.xlsx,.ppt,.pptx,.jpg,.jpeg,.png,.bmp,.gif,.pdf,.pdf,.pdf,.pdf",
                new StartActivity().getAllSupportFileExtensions());
    }
}
