(function () {
    // One URL for the page: the first video's current source, else its src, else its first source.
    var video = document.getElementsByTagName('video')[0];
    if (video) {
        var source = video.getElementsByTagName('source')[0];
        var url = video.currentSrc || video.src || (source && source.src);
        if (url) {
            injectedObject.findVideoUrl(url);
        }
    }
})();
