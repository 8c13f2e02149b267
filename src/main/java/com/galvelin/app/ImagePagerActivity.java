package com.galvelin.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

/**
 * classe ImagePagerActivity.java
 * Classe d'affichage de la galerie des photos de la fiche en cours
 *
 * Utilise la classe ViewPager afin de permettre l'utilisation d'une liste 
 * d'image en z (deuxième dimension) en récupérant les urls des images de la
 * fiches
 *
 *
 */
public class ImagePagerActivity extends BaseActivity {

	/**
	 * Raw intent list: entry 0 is the video slot or the string "null", and the photo URLs start at
	 * index cpt.
	 */
	ArrayList<String> listUrl = new ArrayList<String>();
	ArrayList<String> listCopyright = new ArrayList<String>();
	DisplayImageOptions options;
	/**
	 * Count of non-null photo URLs, used as the denominator of the counter.
	 */
	private int nbItem;
	private TextView tvNbImage;
	private TextView tvCopyright;
	/**
	 * Position of the page the adapter built last, which is not necessarily the page on screen;
	 * kept across recreation.
	 */
	private int currentPosition = 0;
	/**
	 * Index in listUrl of the first photo URL: 1, or 2 when entry 0 is "null".
	 */
	int cpt = 1;

	Intent t = null;

	private boolean fromFavoris = false; // determine si l'on vient de
											// MyFavoris.java (false par defaut)

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		EasyTracker.getTracker().sendView("Affichage de la galerie d'image");
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Steps back one from the saved value: a saved 3 reopens the pager on page 2.
			this.currentPosition = savedInstanceState.getInt("indexPosition") - 1;
		}

		// Decides where photos come from and whether the video overlay and the video slot are
		// used; an absent extra means false.
		this.fromFavoris = this.getIntent().getBooleanExtra("fromFavoris",
				false);

		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ac_image_pager);
		this.tvNbImage = (TextView) this.findViewById(R.id.index);
		this.tvCopyright = (TextView) this.findViewById(R.id.copyright);

		// The framework action bar exists from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getActionBar().hide();
		}

		// Permet de recuperer les données de la fiche choisie
		this.t = getIntent();
		// Requires extras carrying a non-empty "url" list, because get(0) and the array size below
		// depend on it.
		Bundle bundle = getIntent().getExtras();
		this.listUrl = bundle.getStringArrayList("url");
		this.listCopyright = bundle.getStringArrayList("copyright");

		// Example: ["null", x, "a.jpg", "b.jpg"] gives cpt 2 and photos [a.jpg, b.jpg]; ["v.mp4",
		// "a.jpg"] keeps cpt 1 and photos [a.jpg].
		if (this.listUrl.get(0).equals("null"))
			this.cpt = 2;
		// One slot for each entry after the skipped ones: 5 entries with cpt 1 give 4 slots.
		String[] imageUrls = new String[this.listUrl.size() - this.cpt];
		/**
		 * Filtre quand une video à été recensé
		 */
		this.nbItem = 0;
		// Null URLs still take a slot and a page but are not counted: [a, null, b] gives 3 pages
		// and nbItem 2.
		for (int i = this.cpt; i < this.listUrl.size(); i++) {
			imageUrls[i - this.cpt] = this.listUrl.get(i);
			if (this.listUrl.get(i) != null)
				this.nbItem++;
		}

		// Uses ic_empty for empty URIs, clears the view before each load, caches on disk,
		// subsamples by powers of two, decodes as RGB_565 (2 bytes per pixel) and fades in over
		// 300 ms.
		this.options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty).resetViewBeforeLoading()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// The page-change listener is attached only after setCurrentItem, so a restored position
		// is not reported, and the counter reads "1/n" until the next swipe.
		if (this.listUrl != null)
			this.tvNbImage.setText(1 + "/" + this.nbItem);

		if (this.listCopyright != null && this.listCopyright.size() > 0)
			this.tvCopyright.setText(this.listCopyright.get(0));

		ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
		// Entry 0 of the raw list is passed as the adapter's vid.
		pager.setAdapter(new ImagePagerAdapter(imageUrls, this.listUrl.get(0)));
		pager.setCurrentItem(this.currentPosition);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			/**
			 * Met à jour l'index et le copyright de l'image affichée
			 */
			@Override
			public void onPageSelected(int position) {
				if (ImagePagerActivity.this.listUrl != null)
					ImagePagerActivity.this.tvNbImage.setText(position + 1 + "/"
							+ ImagePagerActivity.this.nbItem);
				if (ImagePagerActivity.this.listCopyright != null
						&& ImagePagerActivity.this.listCopyright.size() > position)
					ImagePagerActivity.this.tvCopyright
							.setText(ImagePagerActivity.this.listCopyright.get(position));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the last built position, which the next onCreate reduces by one.
		outState.putInt("indexPosition", this.currentPosition);
	}

	/**
	 * Builds one page per photo URL, using vid to decide on the video overlay and, from
	 * favourites, on the page count.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private String vid;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images, String vid) {
			this.images = images;
			this.vid = vid;
			this.inflater = ImagePagerActivity.this.getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Before the page leaves the pager, its bitmap is recycled to release its pixel
			// memory, then its layout is removed from the container.
			View rootView = (View) object;
			ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
			BitmapDrawable bm = (BitmapDrawable) imageView.getDrawable();

			if (bm != null) {
				Bitmap responseBitmap = bm.getBitmap();

				if (responseBitmap != null) {
					responseBitmap.recycle();
				}
			}
			((ViewPager) container).removeView(rootView);

		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {

			// Example from favourites: with vid "v.mp4" and 4 photos, 3 pages are offered; with
			// vid "null", all 4 are offered.
			int count;

			// From favourites the video's slot has no saved photo, so it is left out when present.
			if (ImagePagerActivity.this.fromFavoris && !this.vid.equals("null"))
				count = this.images.length - 1;
			else
				count = this.images.length;

			return count;
		}

		/**
		 * fonction qui gere les evenement associes a chaque image (listener)
		 */
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Set for every page built, including neighbours the pager prepares ahead of the one
			// on screen.
			ImagePagerActivity.this.currentPosition = position;

			View imageLayout = this.inflater.inflate(
					R.layout.item_pager_image, view, false);
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			final ImageView imgV = (ImageView) imageLayout
					.findViewById(R.id.imgVidPag);

			/**
			 * ecoute le clique sur l'image
			 */
			if (this.vid.length() == 4
					|| this.images[position] != this.images[0]
					|| ImagePagerActivity.this.fromFavoris) {
				// The overlay is hidden when vid has four characters, as "null" does, when this
				// page's URL is not the same String object as images[0], or when coming from
				// favourites; otherwise this page gets the overlay, an impression event and a
				// click handler.
				imgV.setVisibility(View.INVISIBLE);
			} else {
				// Impression labelled "nom|num", with num defaulting to 0; it is sent each time
				// this page is built, so rebuilding the page after it is destroyed sends it again.
				EasyTracker.getTracker().sendEvent(
						"Video|Impression",
						"Application Mobile",
						ImagePagerActivity.this.getIntent().getStringExtra("nom")
								+ "|"
								+ ImagePagerActivity.this.getIntent()
										.getIntExtra("num", 0), 1L);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						/**
						 * redirection vers l'affichage de la video si
						 * l'utilisateur clique sur l'overlay video
						 */
						EasyTracker.getTracker().sendEvent(
								"Video|Click",
								"Application Mobile",
								ImagePagerActivity.this.getIntent()
										.getStringExtra("nom")
										+ "|"
										+ ImagePagerActivity.this.getIntent()
												.getIntExtra("num", 0),
								1L);

						// Passes the video URL, "liste" as the origin, the fiche id and the whole
						// raw URL list.
						Intent t = new Intent(
								ImagePagerActivity.this,
								VideoActivity.class);
						t.putExtra("videoUrl", ImagePagerAdapter.this.vid);
						t.putExtra("prev", "liste");
						t.putExtra("Fiche", ImagePagerActivity.this.getIntent()
								.getStringExtra("idFiche"));
						t.putExtra("url",
								ImagePagerActivity.this.listUrl);
						ImagePagerActivity.this.startActivity(t);
					}
				});
				// The overlay image shows only on this branch; the other branch hides it.
				imgV.setVisibility(View.VISIBLE);
			}

			/*
			 * Si l'utilisateur provient de ses favoris il n'y a pas besoin de
			 * recuperer les images via une URL puisqu'elles ont ete
			 * precedemment enregistrees en local directement
			 */
			if (ImagePagerActivity.this.fromFavoris) {
				// Path is external storage + "/Galvelin/" + idFiche + index + ".jpg": idFiche "12" at
				// index 3 reads ".../Galvelin/123.jpg". A missing file decodes to null, leaving the
				// image empty.
				final String imgToLoad = Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/Galvelin/"
						+ ImagePagerActivity.this.getIntent().getStringExtra(
								"idFiche")
						+ ImagePagerActivity.this.currentPosition + ".jpg";
				// currentPosition equals position here, since it was set at the top of this
				// method; the spinner is never shown on this path.
				Bitmap myBitmap = BitmapFactory.decodeFile(imgToLoad);
				imageView.setImageBitmap(myBitmap);
			} else {
				try {
					// The spinner shows while the image loads and is hidden on completion or
					// failure; on failure a toast appears and ic_error replaces the image.
					ImagePagerActivity.this.imageLoader.displayImage(
							this.images[position], imageView, ImagePagerActivity.this.options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									spinner.setVisibility(View.VISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									String message = null;
									// Any failure type other than the three listed leaves message
									// null.
									switch (failReason.getType()) {
									case IO_ERROR:
										message = "Input/Output error";
										break;
									case OUT_OF_MEMORY:
										message = "Out Of Memory error";
										break;
									case UNKNOWN:
										message = "Unknown error";
										break;
									default:
										break;

									}
									Toast.makeText(
											ImagePagerActivity.this, message,
											Toast.LENGTH_SHORT).show();

									spinner.setVisibility(View.GONE);
									imageView
											.setImageResource(R.drawable.ic_error);
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									spinner.setVisibility(View.GONE);
								}
							});
				} catch (RuntimeException e) {
					// On a runtime exception, the loader field is reloaded from the singleton and
					// the same call is retried once; a second exception propagates.
					ImagePagerActivity.this.imageLoader = ImageLoader.getInstance();
					ImagePagerActivity.this.imageLoader.displayImage(
							this.images[position], imageView, ImagePagerActivity.this.options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									spinner.setVisibility(View.VISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									String message = null;
									switch (failReason.getType()) {
									case IO_ERROR:
										message = "Input/Output error";
										break;
									case OUT_OF_MEMORY:
										message = "Out Of Memory error";
										break;
									case UNKNOWN:
										message = "Unknown error";
										break;
									default:
										break;
									}
									Toast.makeText(
											ImagePagerActivity.this, message,
											Toast.LENGTH_SHORT).show();

									spinner.setVisibility(View.GONE);
									imageView
											.setImageResource(R.drawable.ic_error);
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									spinner.setVisibility(View.GONE);
								}
							});
				}
			}
			((ViewPager) view).addView(imageLayout, 0);
			// The inflated layout is the page key that isViewFromObject compares against and that
			// destroyItem receives back.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved; the page index travels through "indexPosition" instead.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
