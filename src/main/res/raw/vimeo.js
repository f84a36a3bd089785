// Reports the Vimeo player's events in the page's iframe to the app.
(function () {
    var bridge = window.VideoPlayerJSInterFace;
    function call(name) {
        try { if (bridge) { bridge[name](); } } catch (e) {}
    }
    var frame = document.querySelector('iframe');
    if (typeof Vimeo === 'undefined' || !frame) {
        call('onError');
        return;
    }
    var player = new Vimeo.Player(frame);
    player.ready().then(function () { call('onPlayerReady'); }, function () { call('onError'); });
    player.on('play', function () { call('onPlayButtonClicked'); call('onStartPlayback'); });
    player.on('pause', function () { call('onPlaybackPaused'); });
    player.on('ended', function () { call('onPlaybackEnded'); });
    player.on('error', function () { call('onError'); });
    player.on('fullscreenchange', function (data) { call(data.fullscreen ? 'enterFullscreen' : 'exitFullScreen'); });
})();
