/*
 * Edits a square profile picture: the bitmap from CropPhotoActivity.currentBitmap is shown on top
 * of a background that is a blurred copy of itself, a gradient picture from storage or a plain
 * color. The top image can be flipped, rotated or replaced by one of fifteen rendered effect
 * thumbnails, the first with no effect. On the first layout pass the frame is made square, the
 * picture is scaled to fit, the blur source is built and the thumbnails are rendered one at a time
 * through the GL editor view. Only one tool panel is open at a time, and list selections are kept
 * as position strings in each RecyclerView's tag. Saving captures the whole frame to a PNG, opens
 * the preview screen and closes the editor.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sylevia.nocropdpmkrwhtsprofile.imageeditor.EffectRenderer;
import com.sylevia.nocropdpmkrwhtsprofile.imageeditor.EffectType;
import com.sylevia.nocropdpmkrwhtsprofile.imageeditor.ImageEditorView;
import com.sylevia.nocropdpmkrwhtsprofile.imageeditor.RenderSurface;
import com.sylevia.nocropdpmkrwhtsprofile.other.BaseActivity;
import com.sylevia.nocropdpmkrwhtsprofile.other.ColorSeekBar;
import com.sylevia.nocropdpmkrwhtsprofile.other.ImageTouchListener;
import com.facebook.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Uses inherited helpers (context, baseDir, scaleBitmap, createBlurSource, blurBitmap, flipBitmap,
 * getBitmapFromView); the listeners below share state only through the fields declared here.
 */
public class EditorActivity extends BaseActivity {

    //region Control
    ImageView backButton, doneButton, flipHorizontalButton, flipVerticalButton,
            blurButton, gradientButton, colorButton, rotateButton, effectButton;

    /**
     * Square frame holding the background and top images; what it draws is exactly what gets
     * saved.
     */
    FrameLayout editorFrame;
    ImageView backgroundImage, topImage;

    /**
     * Tool panels; at most one of these or gradientList is visible at a time, and onBackPressed
     * closes them in a fixed order.
     */
    LinearLayout blurPanel, colorPanel, rotatePanel, effectPanel;
    SeekBar blurSeekBar, rotateSeekBar;
    TextView blurValueText, rotateValueText;

    /**
     * Both lists keep the selected position as a string in their view tag. gradientList is reset
     * to "-1" when the background switches to a color or a slider is released. A tag must exist
     * before the first bind, since it is read with toString().
     */
    RecyclerView gradientList, effectList;
    ColorSeekBar colorSeekBar;

    /**
     * Shown in place of effectList until every effect thumbnail has been rendered.
     */
    ProgressBar effectProgress;
    //endregion

    ImageEditorView imageEditor;

    //region Variable
    boolean firstLayout = true, ignoreFirstColorChange = true, blurEnabled = true;

    /**
     * currentBitmap is the top image at frame size; sourceBitmap is the blur source built from it,
     * flipped in step with it so the blurred background stays aligned.
     */
    Bitmap sourceBitmap, currentBitmap;
    //endregion

    //region Utils
    int viewWidth, viewHeight;
    /**
     * Absolute paths of the gradient pictures, sorted by name; indexes match adapter positions and
     * the gradientList tag.
     */
    ArrayList<String> gradientPaths;
    GradientAdapter gradientAdapter;

    /**
     * Applies one effect at a time to the image held by imageEditor; built once on the first
     * layout pass.
     */
    EffectRenderer effectRenderer;
    /**
     * Effects in thumbnail order; effectBitmaps is filled in the same order, so index i of one
     * matches index i of the other.
     */
    private ArrayList<EffectType> effectTypes;
    private ArrayList<Bitmap> effectBitmaps;
    /**
     * Index of the next effect to render; it reaches effectTypes.size() once every thumbnail is
     * done.
     */
    private int nextEffectIndex = 0;
    /**
     * Surface of imageEditor, read back after each render.
     */
    RenderSurface renderSurface;

    /**
     * Loaded in onCreate, shown after a successful save only if it finished loading, and released
     * in onDestroy.
     */
    private InterstitialAd interstitialAd;
    //endregion

    @SuppressLint("StaticFieldLeak")
    private void saveAndPreview() {
        // Captures the frame in onPreExecute, writes it to disk in doInBackground and navigates in
        // onPostExecute; the dialog cannot be cancelled, so the user waits for the save to finish.
        new AsyncTask<Void, Void, File>() {
            // Holds the frame snapshot for doInBackground to compress.
            Bitmap bitmap;

            ProgressDialog progressDialog;

            @Override
            protected File doInBackground(Void... voids) {
                // Files go to a folder named after the app in the root of external storage; if
                // mkdir fails, createNewFile below throws and the method returns null.
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name));
                if (!folder.exists()) folder.mkdir();

                // The millisecond timestamp keeps names apart for saves made at different
                // milliseconds, e.g. IMG-<millis>.png.
                String imgFileName = "IMG-" + System.currentTimeMillis() + ".png";
                File imageFile = new File(folder, imgFileName);
                try {
                    imageFile.createNewFile();

                    //Compress
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    // PNG is lossless, so the quality value of 50 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                    fos.flush();
                    fos.close();

                    //Scan it to show in gallery
                    MediaScannerConnection.scanFile(context, new String[]{imageFile.getAbsolutePath()}, new String[]{"image/*"},
                            null);
                    // The media scan runs asynchronously; the file is returned without waiting for
                    // it.
                    return imageFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // null tells onPostExecute to show the retry toast instead of opening the
                    // preview.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);

                progressDialog.dismiss();

                // PreviewActivity receives the saved path and an isEditor flag; the ad is shown
                // over it when loaded, and the editor finishes so going back from the preview does
                // not return here.
                if (file != null) {
                    Intent intent = new Intent(context, PreviewActivity.class);
                    intent.putExtra("path", file.getPath());
                    intent.putExtra("isEditor", true);
                    startActivity(intent);
                    if (interstitialAd.isAdLoaded()) {
                        interstitialAd.show();
                    }
                    finish();
                } else Toast.makeText(context, "Try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The snapshot is taken here on the UI thread, before doInBackground starts,
                // because it reads the frame's views.
                bitmap = getBitmapFromView(editorFrame);
            }
        }.execute();
    }

    /**
     * Builds the list of effects to preview and starts rendering; the list stays hidden behind the
     * progress bar until processNextEffect has a bitmap for every entry. Called once, from the
     * first layout pass, after effectRenderer exists.
     */
    @SuppressLint("StaticFieldLeak")
    private void initEffectList() {
        effectBitmaps = new ArrayList<>();
        effectTypes = new ArrayList<>();
        // NONE is position 0, so the first thumbnail is the image rendered without an effect.
        effectTypes.add(EffectType.NONE);
        effectTypes.add(EffectType.AUTO_FIX);
        effectTypes.add(EffectType.CONTRAST);
        effectTypes.add(EffectType.DOCUMENTARY);
        effectTypes.add(EffectType.FILL_LIGHT);
        effectTypes.add(EffectType.FISH_EYE);
        effectTypes.add(EffectType.GRAY_SCALE);
        effectTypes.add(EffectType.LOMISH);
        effectTypes.add(EffectType.SATURATE);
        effectTypes.add(EffectType.SEPIA);
        effectTypes.add(EffectType.SHARPEN);
        effectTypes.add(EffectType.TEMPERATURE);
        effectTypes.add(EffectType.VIGNETTE);
        effectTypes.add(EffectType.CROSS_PROCESS);
        effectTypes.add(EffectType.BLACK_WHITE);

        effectList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        effectList.setVisibility(View.GONE);
        effectProgress.setVisibility(View.VISIBLE);

        // Starts the chain: each finished render calls processNextEffect again until all 15 are
        // done.
        processNextEffect();
    }

    private ColorSeekBar.ColorChangeListener createColorChangeListener() {
        return new ColorSeekBar.ColorChangeListener() {
            @Override
            public void onColorChanged(int colorBarPosition, int alphaBarPosition, int color) {
                // The first callback is dropped, so the bar's first report does not replace the
                // initial blurred background.
                if (ignoreFirstColorChange) {
                    ignoreFirstColorChange = false;
                    return;
                }
                // Switching to a color clears the gradient selection and turns off blur following,
                // so later flips do not redraw the blur over the color.
                gradientList.setTag("-1");
                blurEnabled = false;
                // The bitmap is cleared first; otherwise it would be drawn over the background
                // color.
                backgroundImage.setImageBitmap(null);
                backgroundImage.setBackgroundColor(color);
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each blur step reblurs sourceBitmap from scratch with the current progress and
                // turns blur following back on, putting the blurred image back over any gradient
                // or color.
                if (seekBar == blurSeekBar) {
                    blurEnabled = true;
                    backgroundImage.setImageBitmap(blurBitmap(sourceBitmap, blurSeekBar.getProgress()));
                    backgroundImage.invalidate();
                    blurValueText.setText(progress + "%");
                } else if (seekBar == rotateSeekBar) {
                    // Progress is used directly as degrees around the view's pivot; e.g. 90 turns
                    // the top image a quarter turn clockwise.
                    rotateValueText.setText("" + progress);
                    topImage.setRotation(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Releasing either slider clears the gradient selection highlight, since both bars get
            // this listener.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                gradientList.setTag("-1");
            }
        };
    }

    /**
     * Dispatches on the clicked view; each tool button first closes any other open panel, then
     * closes its own panel if it was open, or opens it and shows its pressed icon.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == backButton) onBackPressed();
                else if (v == flipHorizontalButton) {
                    // The tag holds "0" or "1" for the flip state and must be set before the first
                    // click; at "1" the button icon is mirrored with scale -1 as a visual cue.
                    flipHorizontalButton.setTag(flipHorizontalButton.getTag().toString().equals("0") ? "1" : "0");
                    flipHorizontalButton.setScaleX(flipHorizontalButton.getTag().toString().equals("0") ? 1 : -1);
                    // Both the top image and the blur source are flipped so the background keeps
                    // matching the top image; a second click flips them back.
                    currentBitmap = flipBitmap(currentBitmap, true, false);
                    topImage.setImageBitmap(currentBitmap);

                    sourceBitmap = flipBitmap(sourceBitmap, true, false);

                    // The background is redrawn only while it shows the blur; a chosen gradient or
                    // color is left alone.
                    if (blurEnabled) {
                        backgroundImage.setImageBitmap(blurBitmap(sourceBitmap, blurSeekBar.getProgress()));
                    }
                } else if (v == flipVerticalButton) {
                    // Same steps as the horizontal flip, on the vertical axis and scaleY.
                    flipVerticalButton.setTag(flipVerticalButton.getTag().toString().equals("0") ? "1" : "0");
                    flipVerticalButton.setScaleY(flipVerticalButton.getTag().toString().equals("0") ? 1 : -1);
                    currentBitmap = flipBitmap(currentBitmap, false, true);
                    topImage.setImageBitmap(currentBitmap);

                    sourceBitmap = flipBitmap(sourceBitmap, false, true);

                    if (blurEnabled) {
                        backgroundImage.setImageBitmap(blurBitmap(sourceBitmap, blurSeekBar.getProgress()));
                    }
                } else if (v == doneButton) {
                    // Any open panel is closed first so its pressed icon resets; with none open,
                    // onBackPressed is skipped because it would show the exit dialog.
                    if (blurPanel.getVisibility() == View.VISIBLE
                            || gradientList.getVisibility() == View.VISIBLE
                            || colorPanel.getVisibility() == View.VISIBLE
                            || rotatePanel.getVisibility() == View.VISIBLE
                            || effectPanel.getVisibility() == View.VISIBLE)
                        onBackPressed();

                    saveAndPreview();
                } else if (v == blurButton) {
                    // Closing the other panel first keeps the button icons in step with the
                    // panels; onBackPressed closes just one panel per call, which is enough
                    // because at most one is open.
                    if (gradientList.getVisibility() == View.VISIBLE
                            || colorPanel.getVisibility() == View.VISIBLE
                            || rotatePanel.getVisibility() == View.VISIBLE
                            || effectPanel.getVisibility() == View.VISIBLE)
                        onBackPressed();

                    // A second tap on the same button acts as a toggle and closes the panel.
                    if (blurPanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        return;
                    }
                    blurButton.setImageResource(R.drawable.img_blur_press);
                    blurPanel.setVisibility(View.VISIBLE);
                } else if (v == gradientButton) {
                    if (blurPanel.getVisibility() == View.VISIBLE
                            || colorPanel.getVisibility() == View.VISIBLE
                            || rotatePanel.getVisibility() == View.VISIBLE
                            || effectPanel.getVisibility() == View.VISIBLE)
                        onBackPressed();

                    if (gradientList.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        return;
                    }
                    gradientButton.setImageResource(R.drawable.img_gradient_press);
                    gradientList.setVisibility(View.VISIBLE);
                    // Rebinding refreshes the selection highlight, which may have changed while
                    // the list was hidden, for example after picking a color.
                    gradientAdapter.notifyDataSetChanged();
                } else if (v == colorButton) {
                    if (blurPanel.getVisibility() == View.VISIBLE
                            || gradientList.getVisibility() == View.VISIBLE
                            || rotatePanel.getVisibility() == View.VISIBLE
                            || effectPanel.getVisibility() == View.VISIBLE)
                        onBackPressed();

                    if (colorPanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        return;
                    }
                    colorButton.setImageResource(R.drawable.img_color_press);
                    colorPanel.setVisibility(View.VISIBLE);
                } else if (v == rotateButton) {
                    if (blurPanel.getVisibility() == View.VISIBLE
                            || gradientList.getVisibility() == View.VISIBLE
                            || colorPanel.getVisibility() == View.VISIBLE
                            || effectPanel.getVisibility() == View.VISIBLE)
                        onBackPressed();

                    if (rotatePanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        return;
                    }
                    rotateButton.setImageResource(R.drawable.img_rotate_press);
                    rotatePanel.setVisibility(View.VISIBLE);
                } else if (v == effectButton) {
                    if (blurPanel.getVisibility() == View.VISIBLE
                            || gradientList.getVisibility() == View.VISIBLE
                            || colorPanel.getVisibility() == View.VISIBLE
                            || rotatePanel.getVisibility() == View.VISIBLE)
                        onBackPressed();

                    if (effectPanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        return;
                    }
                    effectButton.setImageResource(R.drawable.img_effect_press);
                    effectPanel.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Closes the first visible panel in the order blur, gradient, color, rotate, effect and
     * restores its button icon; only with no panel open does it ask before leaving.
     */
    @Override
    public void onBackPressed() {
        View v;
        if (blurPanel.getVisibility() == View.VISIBLE) {
            blurButton.setImageResource(R.drawable.img_blur_normal);
            v = blurPanel;
        } else if (gradientList.getVisibility() == View.VISIBLE) {
            gradientButton.setImageResource(R.drawable.img_gradient_normal);
            v = gradientList;
        } else if (colorPanel.getVisibility() == View.VISIBLE) {
            colorButton.setImageResource(R.drawable.img_color_normal);
            v = colorPanel;
        } else if (rotatePanel.getVisibility() == View.VISIBLE) {
            rotateButton.setImageResource(R.drawable.img_rotate_normal);
            v = rotatePanel;
        } else if (effectPanel.getVisibility() == View.VISIBLE) {
            effectButton.setImageResource(R.drawable.img_effect_normal);
            v = effectPanel;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("Are you sure you want to exit without save?");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // super is called directly so this override does not run again and
                            // show the dialog a second time.
                            EditorActivity.super.onBackPressed();
                        }
                    });
            // A null listener on No just dismisses the dialog and stays in the editor.
            builder.setNegativeButton("No", null);
            builder.show();
            return;
        }
        v.setVisibility(View.GONE);
    }

    /**
     * Finds the views, wires listeners and loads the gradient list; everything that needs the
     * frame's measured size waits for the layout listener below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // Loading starts here so the ad can be ready by the time a save completes.
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial));
        interstitialAd.loadAd();

        //region Init UI
        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        flipHorizontalButton = findViewById(R.id.ivFlipHorizontal);
        flipVerticalButton = findViewById(R.id.ivFlipVertical);
        editorFrame = findViewById(R.id.flEditor);
        backgroundImage = findViewById(R.id.ivBg);
        topImage = findViewById(R.id.ivTop);
        blurButton = findViewById(R.id.btnBlur);
        gradientButton = findViewById(R.id.btnGradient);
        colorButton = findViewById(R.id.btnColor);
        rotateButton = findViewById(R.id.btnRotate);
        effectButton = findViewById(R.id.btnEffect);
        blurPanel = findViewById(R.id.llBlur);
        blurSeekBar = findViewById(R.id.sbBlur);
        blurValueText = findViewById(R.id.txtBlur);
        gradientList = findViewById(R.id.rcGradient);
        colorPanel = findViewById(R.id.llColor);
        colorSeekBar = findViewById(R.id.cSbColor);
        rotatePanel = findViewById(R.id.llRotate);
        rotateSeekBar = findViewById(R.id.sbRotate);
        rotateValueText = findViewById(R.id.txtRotate);
        imageEditor = findViewById(R.id.imageEditor);
        effectPanel = findViewById(R.id.llEffect);
        effectList = findViewById(R.id.rcEffect);
        effectProgress = findViewById(R.id.progressEffect);
        //endregion

        //region Event
        backButton.setOnClickListener(createClickListener());
        // Each button gets its own listener instance; they behave the same because onClick
        // compares the view it receives.
        flipHorizontalButton.setOnClickListener(createClickListener());
        flipVerticalButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());
        blurButton.setOnClickListener(createClickListener());
        gradientButton.setOnClickListener(createClickListener());
        colorButton.setOnClickListener(createClickListener());
        rotateButton.setOnClickListener(createClickListener());
        effectButton.setOnClickListener(createClickListener());
        blurSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        colorSeekBar.setOnColorChangeListener(createColorChangeListener());
        rotateSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        topImage.setOnTouchListener(new ImageTouchListener());

        // The listener stays registered, so it runs on every layout pass; the square sizing
        // repeats each time while the setup below runs once.
        editorFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Shrinks the longer side to the shorter so the editor frame is square; a
                // 1080x1500 frame gets height 1080. The new layout params apply on a later layout
                // pass, so the view sizes are taken as that square side already on this pass.
                if (editorFrame.getWidth() < editorFrame.getHeight())
                    editorFrame.getLayoutParams().height = editorFrame.getWidth();
                else
                    editorFrame.getLayoutParams().width = editorFrame.getHeight();

                // Square side used for every bitmap below; e.g. for a 1080x1500 frame both values
                // become 1080.
                viewWidth = Math.min(editorFrame.getWidth(), editorFrame.getHeight());
                viewHeight = viewWidth;

                // firstLayout guards the one-time setup, since this callback fires again after
                // every layout change.
                if (firstLayout) {
                    firstLayout = false;

                    // Reads CropPhotoActivity's static bitmap, which must be set before this
                    // activity starts, and passes it to scaleBitmap with the square side.
                    currentBitmap = scaleBitmap(CropPhotoActivity.currentBitmap, viewWidth, viewHeight);
                    topImage.setImageBitmap(currentBitmap);

                    // The blur source is built once; later blur changes reblur this copy rather
                    // than a blurred result, so blurs never stack.
                    sourceBitmap = createBlurSource(currentBitmap);

                    backgroundImage.setImageBitmap(blurBitmap(sourceBitmap, blurSeekBar.getProgress()));
                    backgroundImage.invalidate();

                    // imageEditor is sized to the bitmap; the effect thumbnails are later read
                    // back at the surface's own width and height.
                    imageEditor.getLayoutParams().width = currentBitmap.getWidth();
                    imageEditor.getLayoutParams().height = currentBitmap.getHeight();
                    imageEditor.getSource().setImageBitmap(currentBitmap);

                    effectRenderer = new EffectRenderer.EffectRendererBuilder(context, imageEditor).build();

                    // Effects can only be rendered once the renderer and its source image exist,
                    // so the list is started last.
                    initEffectList();
                }
            }
        });
        //endregion

        //region Init gradient
        gradientPaths = new ArrayList<>();
        // The gradient folder under baseDir must exist, since listFiles returns null for a missing
        // directory and the loop would throw.
        for (File f : new File(baseDir, "gradient").listFiles())
            gradientPaths.add(f.getAbsolutePath());
        // Plain string order compares character by character, so gradient10.png sorts before
        // gradient2.png.
        Collections.sort(gradientPaths,
                new Comparator<String>() {
                    @Override
                    public int compare(String path1, String path2) {
                        return path1.compareTo(path2);
                    }
                });
        gradientList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        gradientAdapter = new GradientAdapter();
        gradientList.setAdapter(gradientAdapter);
        //endregion
    }

    @Override
    protected void onDestroy() {
        // The ad is released before the activity's own teardown; the null check covers a destroy
        // before the ad was created.
        if (interstitialAd != null) interstitialAd.destroy();

        super.onDestroy();
    }

    /**
     * Shows one thumbnail per gradient file; tapping one loads it as the background and moves the
     * selection tag to its position.
     */
    private class GradientAdapter extends RecyclerView.Adapter<GradientAdapter.GradientViewHolder> {

        @Override
        public GradientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GradientViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gradient, null));
        }

        @Override
        public void onBindViewHolder(GradientViewHolder holder, int position) {
            // Glide decodes the thumbnail from the file path off the UI thread and sets it when
            // ready.
            Glide.with(context).load(gradientPaths.get(position)).into(holder.thumbnail);
            // The selected card gets the select color; e.g. with tag "3", only position 3 is
            // highlighted.
            holder.cardView.setCardBackgroundColor(getResources().getColor(gradientList.getTag().toString().equals("" + position) ? R.color.select : R.color.bottom_2));

            holder.selectOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the already selected gradient does nothing, so it is not reloaded.
                    if (gradientList.getTag().toString().equals("" + position)) return;
                    // Blur following is turned off so flips keep the gradient instead of redrawing
                    // the blur.
                    blurEnabled = false;
                    Glide.with(context).load(gradientPaths.get(position)).into(backgroundImage);
                    gradientList.setTag("" + position);
                    // A full refresh is needed because both the old and the new selected cards
                    // change color.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return gradientPaths.size();
        }

        private class GradientViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail, selectOverlay;
            CardView cardView;

            public GradientViewHolder(View itemView) {
                super(itemView);

                thumbnail = itemView.findViewById(R.id.iv1);
                selectOverlay = itemView.findViewById(R.id.iv2);
                cardView = itemView.findViewById(R.id.card1);
            }
        }
    }

    /**
     * Renders effectTypes one at a time: each call applies the next effect, and the render
     * callback reads the result into a bitmap and calls this method again. When the index reaches
     * the list size, the thumbnails are shown and imageEditor is hidden. Calls must not overlap,
     * because nextEffectIndex and effectBitmaps advance in step.
     */
    public void processNextEffect() {
        if (nextEffectIndex == effectTypes.size()) {
            // runOnUiThread lets the list be shown from whichever thread makes the final call.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    effectProgress.setVisibility(View.GONE);
                    effectList.setVisibility(View.VISIBLE);
                    effectList.setAdapter(new EffectAdapter());

                    imageEditor.setVisibility(View.GONE);
                }
            });
            return;
        }

        // The worker thread only posts the render request to the UI thread, where applyEffect is
        // called.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Post-increment picks the current effect and advances the index before
                        // rendering, so the next call takes the following one.
                        effectRenderer.applyEffect(
                                effectTypes.get(nextEffectIndex++),
                                new RenderSurface.RenderCallback() {
                                    @Override
                                    public void onRenderFinished() {
                                        renderSurface = imageEditor.renderSurface;

                                        // E.g. a 720x720 surface gives 518400 pixels and a
                                        // 2073600-byte buffer, four bytes per RGBA pixel.
                                        int imageSize = renderSurface.getWidth() * renderSurface.getHeight();
                                        ByteBuffer buffer = ByteBuffer.allocateDirect(imageSize * 4);//RGBA
                                        // Native order makes each group of four bytes read as one
                                        // int; on a little-endian device the bytes R,G,B,A become
                                        // the int 0xAABBGGRR.
                                        buffer.order(ByteOrder.nativeOrder());
                                        // Reads the whole surface from the current GL context;
                                        // rows come back starting at the bottom of the image.
                                        renderSurface.gl
                                                .glReadPixels(0, 0, renderSurface.getWidth(), renderSurface.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                                        int pixelArray[] = new int[imageSize];
                                        buffer.asIntBuffer().get(pixelArray);

                                        //Swap red and blue channels (ABGR to ARGB)
                                        for (int j = 0; j < imageSize; j++) {
                                            // Moves red to bits 16-23 and blue to bits 0-7 while
                                            // keeping alpha and green; e.g. 0x44332211 (R=11,
                                            // G=22, B=33, A=44) becomes 0x44112233, the ARGB
                                            // layout setPixels expects.
                                            pixelArray[j] =
                                                    pixelArray[j] & 0xFF00FF00
                                                            | ((pixelArray[j] & 0xFF) << 16)
                                                            | ((pixelArray[j] & 0x00FF0000) >> 16);
                                        }

                                        Bitmap bitmap = Bitmap.createBitmap(
                                                renderSurface.getWidth(),
                                                renderSurface.getHeight(),
                                                Bitmap.Config.ARGB_8888);
                                        // Offset imageSize - width starts at the last row of the
                                        // array, and the negative stride steps back one row at a
                                        // time, turning the bottom-up GL rows upright; e.g. with
                                        // width 3 and height 2, bitmap row 0 takes entries 3-5 and
                                        // row 1 takes entries 0-2.
                                        bitmap.setPixels(pixelArray, imageSize - renderSurface.getWidth(), -renderSurface.getWidth(),
                                                0, 0, renderSurface.getWidth(), renderSurface.getHeight());
                                        // Appended in render order, so the bitmap lands at the
                                        // same index as its effect type.
                                        effectBitmaps.add(bitmap);

                                        // Starting the next render from this callback keeps
                                        // exactly one render in flight.
                                        processNextEffect();
                                    }
                                }
                        );
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Lists one thumbnail per rendered effect; tapping one makes it the top image.
     */
    private class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EffectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect, null));
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, int position) {
            // The thumbnail is the full-size rendered bitmap itself.
            holder.thumbnail.setImageBitmap(effectBitmaps.get(position));

            // Selection uses effectList's tag the same way as the gradient list, so its tag must
            // hold a value before the list is first bound.
            holder.cardView.setCardBackgroundColor(getResources().getColor(effectList.getTag().toString().equals("" + position) ? R.color.select : R.color.bottom_2));
            holder.selectOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (effectList.getTag().toString().equals("" + position)) return;
                    effectList.setTag("" + position);

                    // Effect bitmaps were rendered from the image as it was on the first layout
                    // pass, before any flip, so the current flip state is reapplied from the two
                    // button tags; e.g. with only the horizontal tag at "1", the result is
                    // mirrored left to right.
                    currentBitmap = flipBitmap(effectBitmaps.get(position),
                            flipHorizontalButton.getTag().toString().equals("1"),
                            flipVerticalButton.getTag().toString().equals("1"));
                    // sourceBitmap is left unchanged, so the blurred background keeps showing the
                    // image without the effect.
                    topImage.setImageBitmap(currentBitmap);

                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts only finished renders; the adapter is set after all are done, so this equals
            // effectTypes.size().
            return effectBitmaps.size();
        }

        private class EffectViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail, selectOverlay;
            CardView cardView;

            public EffectViewHolder(View itemView) {
                super(itemView);

                thumbnail = itemView.findViewById(R.id.iv1);
                selectOverlay = itemView.findViewById(R.id.iv2);
                cardView = itemView.findViewById(R.id.card1);
            }
        }
    }
}
