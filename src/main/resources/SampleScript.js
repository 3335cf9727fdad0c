// Sample script: logs the player's name and location and the world.
// init, start, loop and stop run on the script thread; initSync, startSync, loopSync and
// stopSync on the client thread, where the client may be read.

function init() {
    log('Sample script initialized');
}

function startSync() {
    var player = client.getLocalPlayer();
    if (player) {
        log('Player: ' + player.getName() + ' at ' + player.getWorldLocation());
    } else {
        log('Player not loaded yet');
    }
    log('World ' + getWorldNumber() + ', logged in: ' + isLoggedIn());
}

function loopSync() {
    log('Scene location: ' + getPlayerLocation() + ', combat level: ' + getCombatLevel());
}

function stop() {
    log('Sample script stopped');
}
