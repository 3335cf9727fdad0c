// Input demo: clicks the middle of the game canvas with the left button, then the right.
// inputManager.click takes canvas coordinates and returns a future that completes after the
// button is released.

var MouseButton = Packages.com.talberix.Input.InputManager.MouseButton;

function start() {
    var canvas = client.getCanvas();
    var x = Math.floor(canvas.getWidth() / 2);
    var y = Math.floor(canvas.getHeight() / 2);

    log('Left click at ' + x + ', ' + y);
    inputManager.click(MouseButton.LEFT, x, y).join();
    log('Right click at ' + x + ', ' + y);
    inputManager.click(MouseButton.RIGHT, x, y).join();
    log('Input demo done');
}

function stop() {
    log('Input demo stopped');
}
