// Puts Plyr over the YouTube embed in div#player and reports its events to the app.
(function () {
    var bridge = window.VideoPlayerJSInterFace;
    function call(name) {
        try { if (bridge) { bridge[name](); } } catch (e) {}
    }
    if (typeof Plyr === 'undefined' || !document.getElementById('player')) {
        call('onError');
        return;
    }
    var player = new Plyr('#player', {
        controls: ['play-large', 'play', 'progress', 'current-time', 'mute', 'settings', 'fullscreen'],
        youtube: { rel: 0, showinfo: 0, iv_load_policy: 3, modestbranding: 1, playsinline: 1 },
        fullscreen: { enabled: true, fallback: true }
    });
    player.on('ready', function () { call('onPlayerReady'); });
    player.on('play', function () { call('onPlayButtonClicked'); });
    player.on('playing', function () { call('onStartPlayback'); });
    player.on('pause', function () { call('onPlaybackPaused'); });
    player.on('ended', function () { call('onPlaybackEnded'); });
    player.on('error', function () { call('onError'); });
    player.on('enterfullscreen', function () { call('enterFullscreen'); });
    player.on('exitfullscreen', function () { call('exitFullScreen'); });
})();
