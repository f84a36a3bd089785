// Reports the SproutVideo player's events (video spVideoId, set before this script) to the app.
(function () {
    var bridge = window.VideoPlayerJSInterFace;
    function call(name) {
        try { if (bridge) { bridge[name](); } } catch (e) {}
    }
    if (typeof SV === 'undefined' || !document.querySelector('.sproutvideo-player')) {
        call('onError');
        return;
    }
    var player = new SV.Player({ videoId: spVideoId });
    player.bind('ready', function () { call('onPlayerReady'); });
    player.bind('play', function () { call('onPlayButtonClicked'); call('onStartPlayback'); });
    player.bind('pause', function () { call('onPlaybackPaused'); });
    player.bind('completed', function () { call('onPlaybackEnded'); });
    function onFullscreen() {
        call(document.fullscreenElement || document.webkitFullscreenElement ? 'enterFullscreen' : 'exitFullScreen');
    }
    document.addEventListener('fullscreenchange', onFullscreen);
    document.addEventListener('webkitfullscreenchange', onFullscreen);
})();
