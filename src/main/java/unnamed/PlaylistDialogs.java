package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;

import java.util.List;

public class PlaylistDialogs {
    public static void addToFavorite(final Context context, VideoObject model) {
        VideoRepository videoRepository = new VideoRepository(context);
        AppSettings prefs = new AppSettings(context);
        if (!videoRepository.isFavorite(model.getVideoId())) {
            int bookmarkCount = prefs.getBookmarkCount();
            model.setBookmarkPosition(bookmarkCount);

            if (videoRepository.hasVideo(model.getVideoId())) {
                videoRepository.updateFavorite(model);
            } else {
                videoRepository.saveVideo(model);
            }
            prefs.setBookmarkCount(prefs.getBookmarkCount() + 1);

            context.sendBroadcast(new Intent("action.it.com.reload.bookmark"));
            AppUtils.showToast(context, "This video added to favorite");
        } else {
            AppUtils.showToast(context, "This video already exists in favorite");
        }
    }


    public static void showPlaylistPicker(final Context context, final VideoObject videoObject) {
        AppSettings prefs = new AppSettings(context);
        final VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        final PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        final List<PlaylistEntity> list = playlistDao.getAllPlaylists();
        final AppSettings appSettings = new AppSettings(context);
        final int count = appSettings.getPlaylistCount();

        String[] playlistNames = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            playlistNames[i] = list.get(i).getName();
        }

        int selectedIndex = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                context, R.style.Theme_AppCompat_Light_Dialog));
        builder.setTitle("Add to Playlist");
        builder.setSingleChoiceItems(playlistNames, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {

            }
        });
        builder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNewPlaylistDialog(context, videoObject, count, playlistDao, videoDao, appSettings);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.setNeutralButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog listDialog = (AlertDialog) dialog;
                int position = listDialog.getListView().getCheckedItemPosition();
                if (position >= list.size()) {
                    return; // no playlist to add to
                }
                PlaylistEntity playlist = list.get(position);
                addVideoToPlaylist(context, videoObject, playlistDao, playlist, videoDao);
            }
        });
        AlertDialog alert = builder.create();
        if (prefs.getPlayerEnabled() > 0) {
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        alert.show();
    }


    public static void showNewPlaylistDialog(final Context context, final VideoObject videoObject,
                                             final int playlistCount, final PlaylistDao playlistDao,
                                             final VideoDao videoDao,
                                             final AppSettings settings) {
        final PlaylistSongDao playlistSongDao = new PlaylistSongDao(DatabaseManager.getDatabase(context));

        final InputMethodManager inputService = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputService.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                context, R.style.Theme_AppCompat_Light_Dialog));
        builder.setTitle("New Playlist");
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        linearLayout.setPadding(50, 50, 50, 0);
        final EditText input = new EditText(context);
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setHint("Playlist name");
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.GRAY);

        linearLayout.addView(input);
        builder.setView(linearLayout);

        final int newPlaylistCount = playlistCount + 1;
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String name = input.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast toast = Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT);
                    toast.show();
                    showNewPlaylistDialog(context, videoObject, playlistCount, playlistDao, videoDao, settings);
                } else if (!playlistDao.existsByName(name)) {
                    PlaylistEntity model = new PlaylistEntity(playlistCount, name, videoObject.getThumbnail(), 1);
                    playlistDao.insertPlaylist(model);
                    inputService.hideSoftInputFromWindow(input.getWindowToken(), 0);

                    IdNamePair pair = new IdNamePair(playlistCount, videoObject.getVideoId());
                    playlistSongDao.addSong(pair);
                    videoDao.insertVideo(videoObject);

                    settings.setPlaylistCount(newPlaylistCount);


                    Toast toast = Toast.makeText(context, "Add " + videoObject.getTitle() + " to Playlist " + name + " successed", Toast.LENGTH_SHORT);
                    toast.show();

                    context.sendBroadcast(new Intent("action.it.com.refesh.my.playlist"));

                    context.sendBroadcast(new Intent("action.it.com.add.playlist"));
                } else {
                    Toast toast = Toast.makeText(context, "Playlist " + name + " already existed. Please try again", Toast.LENGTH_SHORT);
                    toast.show();
                    showNewPlaylistDialog(context, videoObject, playlistCount, playlistDao, videoDao, settings);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputService.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        final AlertDialog alert = builder.create();
        if (settings.getPlayerEnabled() > 0) {
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        alert.show();
    }


    public static void showRenamePlaylistDialog(final Context context,
                                                final PlaylistEntity playlist) {
        final PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));

        final PlaylistRepository playlistRepository = new PlaylistRepository(context);
        final InputMethodManager inputService = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputService.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AppSettings settings = new AppSettings(context);

        builder.setTitle("Rename playlist");
        builder.setMessage("New name playlist");
        final EditText input = new EditText(context);
        input.setText(playlist.getName() + "");
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.GRAY);
        input.setSelection(input.getText().length());
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    Toast toast = Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT);
                    toast.show();
                } else if (!playlistDao.existsByName(name)) {
                    playlist.setName(name);
                    playlistRepository.updatePlaylist(playlist);
                    inputService.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    context.sendBroadcast(new Intent("action.it.com.refesh.my.playlist"));
                } else {
                    Toast toast = Toast.makeText(context, "Playlist " + name + " already existed. Please try again", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputService.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        AlertDialog alert = builder.create();
        if (settings.getPlayerEnabled() > 0) {
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        alert.show();
    }


    public static void addVideoToPlaylist(final Context context, final VideoObject videoObject,
                                          final PlaylistDao playlistDao, final PlaylistEntity playlist, final VideoDao videoDao) {
        final PlaylistSongDao playlistSongDao = new PlaylistSongDao(DatabaseManager.getDatabase(context));
        boolean contains = playlistSongDao.containsSong(playlist.getPlaylistId(), videoObject.getVideoId());
        if (!contains) {
            if (playlist.getImage().equals("")) {
                playlist.setImage(videoObject.getThumbnail());
            } else {
                playlist.setImage(playlist.getImage());
            }
            int count = playlist.getCount();
            playlist.setCount(count + 1);
            playlistDao.updateImageAndCount(playlist);

            IdNamePair pair = new IdNamePair(playlist.getPlaylistId(), videoObject.getVideoId());
            playlistSongDao.addSong(pair);
            videoDao.insertVideo(videoObject);

            Toast toast = Toast.makeText(context, "Add " + videoObject.getTitle() + " to Playlist " + playlist.getName() + " successed", Toast.LENGTH_SHORT);
            toast.show();

            context.sendBroadcast(new Intent("action.it.com.add.playlist"));
            context.sendBroadcast(new Intent("action.it.com.refesh.my.playlist"));
        } else {
            Toast toast = Toast.makeText(context, "Video already exists in Playlist " + playlist.getName(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    public static void confirmDeletePlaylist(final Context context, final PlaylistEntity playlist) {
        final AppSettings settings = new AppSettings(context);
        final PlaylistRepository playlistRepository = new PlaylistRepository(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Do you want delete " + playlist.getName() + "?")
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        playlistRepository.deletePlaylist(playlist.getPlaylistId());
                        context.sendBroadcast(new Intent("action.it.com.refesh.my.playlist"));
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        if (settings.getPlayerEnabled() > 0) {
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        alert.show();
    }


    public static void removeVideoFromPlaylist(final Context context, final VideoObject videoObject) {
        PlaylistSongDao playlistSongDao = new PlaylistSongDao(DatabaseManager.getDatabase(context));
        final PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        final VideoRepository videoRepository = new VideoRepository(context);
        PlaylistEntity playlist = playlistDao.getPlaylist(videoObject.getPlaylistId());
        IdNamePair pair = new IdNamePair(videoObject.getPlaylistId(), videoObject.getVideoId());
        playlistSongDao.removeSong(pair);
        if (playlist.getCount() > 0) {
            playlist.setCount(playlist.getCount() - 1);
        } else {
            playlist.setCount(0);
        }
        playlistDao.updateCount(playlist);
        List<VideoObject> list = videoRepository.getPlaylistVideos(videoObject.getPlaylistId());
        if (list.size() <= 0) {
            playlistDao.updateImage(
                    new PlaylistEntity(videoObject.getPlaylistId(), "", "", 0));
        } else {
            playlistDao.updateImage(
                    new PlaylistEntity(videoObject.getPlaylistId(), "", list.get(0).getThumbnail(), 0));
        }
        context.sendBroadcast(new Intent("action.it.com.refesh.my.playlist"));
    }
}
